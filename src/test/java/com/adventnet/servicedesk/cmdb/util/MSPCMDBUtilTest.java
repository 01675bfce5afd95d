package com.adventnet.servicedesk.cmdb.util;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.calvodex.servicedesk.WebTestBase;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class MSPCMDBUtilTest extends WebTestBase {

	private static long relate(long ciId, long otherId, String text, String softwareInstallation) throws Exception {
		AddRelationshipForWSForm form = new AddRelationshipForWSForm();
		form.setCiId(String.valueOf(ciId));
		form.setCheckbox(new String[] {String.valueOf(otherId)});
		form.setAllAttrDataHash(new HashMap(Map.of("RELATIONSHIPTEXT", text, "isSWIns", softwareInstallation)));
		return (Long) CMDBUtil.getInstance().addRelationshipForCI(form).getFirstValue("CIRelationships", "CIRELATIONSHIPID");
	}

	@Test
	public void otherAccountsCIsAreRelatedFromOrToTheMSPOrAsSoftware() throws Exception {
		long foreign = ci("IsoB5 WS", 6, account("IsoB5")[1]);
		long workstation = ci("IsoA5 WS", 6, account("IsoA5")[1]);
		long mspSite = (Long) insert("SDOrganization", "NAME", "Iso5 MSP Site").get("ORG_ID");
		insert("SiteDefinition", "SITEID", mspSite);
		insert("AccountSiteMapping", "ACCOUNTID", 1L, "SITEID", mspSite);
		relate(workstation, ci("Iso5 MSP Server", 6, mspSite), "Uses", "false");
		relate(ci("Iso5 MSP Desk", 6, mspSite), foreign, "Uses", "false");
		relate(workstation, foreign, "Installed on", "true");
		assertEquals(2, CMDBUtil.getInstance().getRelationshipDO(foreign, null).size("CIRelationships"));
	}

	@Test
	public void userDepartmentRelationshipsAreNotDeleted() throws Exception {
		long[] a = account("Dept5");
		long user = requester("dept5user", a[0], a[1])[1];
		long membership = relate(user, ci("Dept5 Sales", 5, a[1]), "USER_DEPARTMENT", "false");
		try {
			CMDBUtil.getInstance().deleteRelationships(new long[] {membership});
			fail();
		} catch (Exception e) {
			assertEquals("User Department association cannot be deleted", e.getMessage());
		}
		CMDBUtil.getInstance().deleteRelationships(new long[] {relate(user, ci("Dept5 WS", 6, a[1]), "Uses", "false")});
		assertTrue(CMDBUtil.getInstance().getRelationshipDO(user, "Uses").isEmpty());
	}

	@Test
	public void selectListsHideAccountsAndNameTheSitesOfUserCIs() throws Exception {
		long[] a = account("Sel5");
		long user = requester("sel5user", a[0], a[1])[1];
		long group = ci("sel5group", 4, null);
		long technician = ci("sel5tech", 2, a[1]);
		Map cis = (Map) CMDBUtil.getInstance().getAllCIsForSelect(1L, "sel5", null, null).get("Other CIs");
		assertEquals("sel5user (Sel5,Sel5 Site)", cis.get(user));
		assertEquals("sel5group (Default Settings)", cis.get(group));
		assertFalse(cis.containsKey(a[2]));
		cis = (Map) CMDBUtil.getInstance().getAllCIsForSelect(2L, "sel5", null, null).get("Other CIs");
		assertTrue(cis.containsKey(technician) && !cis.containsKey(user));
	}

	@Test
	public void assetOptionListsOfASiteAndOfAccounts() throws Exception {
		long[] a = account("OptA5");
		long[] b = account("OptB5");
		long first = ci("OptA5 WS", 6, a[1]);
		long second = ci("OptB5 WS", 6, b[1]);
		insert("Resources", "RESOURCENAME", "OptA5 WS", "SITEID", a[1], "CIID", first);
		insert("Resources", "RESOURCENAME", "OptB5 WS", "SITEID", b[1], "CIID", second);
		assertEquals(Map.of(first, "OptA5 WS"), MSPCMDBUtil.getInstance().getAllCIs(a[1]));
		assertEquals(Map.of(second, "OptB5 WS"), MSPCMDBUtil.getInstance().getAssetCIsForAccounts(new Long[] {b[0]}));
	}

	@Test
	public void importedFieldsTakeTheirDefaultsAndDatesTheirFormats() throws Exception {
		long type = (Long) insert("CIType", "TYPENAME", "Default5 Type", "TABLENAME", "CI").get("TYPEID");
		insert("CITypeAttribute", "TYPEID", type, "ATTRIBUTEID", insert("Attributes", "ATTRIBUTE", "Default5 Note", "COLUMNNAME", "DESCRIPTION",
				"DEFAULT_VALUE", "Imported").get("ATTRIBUTEID"));
		insert("CITypeAttribute", "TYPEID", type, "ATTRIBUTEID", 5000L);
		Properties values = new Properties();
		values.setProperty("name", "Default5 CI");
		assertEquals("Imported", MSPCMDBUtil.getInstance().getAttributeDataMap(values, type).get("CI_CI_DESCRIPTION"));
		assertNull(MSPCMDBUtil.getInstance().getDefaultValue("Name", type));
		try {
			MSPCMDBUtil.getInstance().getFormattedDate("dd-MM-yyyy", "dd-MM-yyyy HH:mm", "31/12/2024");
			fail();
		} catch (ParseException e) {
		}
	}
}
