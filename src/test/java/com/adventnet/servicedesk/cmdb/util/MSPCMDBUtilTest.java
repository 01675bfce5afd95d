/*
 * Exercises CMDBUtil and MSPCMDBUtil against the test database: relationships across accounts, the
 * guard on user-department links, select list labels, asset option maps, and defaults and date
 * formats of imported data. Every relationship is made through relate, which fills an
 * AddRelationshipForWSForm by hand.
 */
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

	/**
	 * Relates ciId to the single CI otherId; softwareInstallation becomes the isSWIns attribute,
	 * and the first CIRelationships row of the result gives the returned id.
	 */
	private static long relate(long ciId, long otherId, String text, String softwareInstallation) throws Exception {
		AddRelationshipForWSForm form = new AddRelationshipForWSForm();
		form.setCiId(String.valueOf(ciId));
		form.setCheckbox(new String[] {String.valueOf(otherId)});
		form.setAllAttrDataHash(new HashMap(Map.of("RELATIONSHIPTEXT", text, "isSWIns", softwareInstallation)));
		return (Long) CMDBUtil.getInstance().addRelationshipForCI(form).getFirstValue("CIRelationships", "CIRELATIONSHIPID");
	}

	@Test
	public void otherAccountsCIsAreRelatedFromOrToTheMSPOrAsSoftware() throws Exception {
		long foreign = ci("IsoB WS", 6, account("IsoB")[1]);
		long workstation = ci("IsoA WS", 6, account("IsoA")[1]);
		// A site of its own, mapped to account 1, on which the two MSP CIs below are placed.
		long mspSite = (Long) insert("SDOrganization", "NAME", "Iso MSP Site").get("ORG_ID");
		insert("SiteDefinition", "SITEID", mspSite);
		insert("AccountSiteMapping", "ACCOUNTID", 1L, "SITEID", mspSite);
		relate(workstation, ci("Iso MSP Server", 6, mspSite), "Uses", "false");
		relate(ci("Iso MSP Desk", 6, mspSite), foreign, "Uses", "false");
		relate(workstation, foreign, "Installed on", "true");
		// The first relationship does not touch the foreign CI, so the two counted are the MSP
		// desk's link to it and the software installation from another account's workstation.
		assertEquals(2, CMDBUtil.getInstance().getRelationshipDO(foreign, null).size("CIRelationships"));
	}

	@Test
	public void userDepartmentRelationshipsAreNotDeleted() throws Exception {
		long[] a = account("Dept");
		long user = requester("deptuser", a[0], a[1])[1];
		long membership = relate(user, ci("Dept Sales", 5, a[1]), "USER_DEPARTMENT", "false");
		try {
			CMDBUtil.getInstance().deleteRelationships(new long[] {membership});
			// fail() throws an AssertionError, which the catch of Exception does not take, so a
			// delete that goes through still fails the test.
			fail();
		} catch (Exception e) {
			assertEquals("User Department association cannot be deleted", e.getMessage());
		}
		CMDBUtil.getInstance().deleteRelationships(new long[] {relate(user, ci("Dept WS", 6, a[1]), "Uses", "false")});
		assertTrue(CMDBUtil.getInstance().getRelationshipDO(user, "Uses").isEmpty());
	}

	@Test
	public void selectListsHideAccountsAndNameTheSitesOfUserCIs() throws Exception {
		long[] a = account("Sel");
		long user = requester("seluser", a[0], a[1])[1];
		long group = ci("selgroup", 4, null);
		long technician = ci("seltech", 2, a[1]);
		Map cis = (Map) CMDBUtil.getInstance().getAllCIsForSelect(1L, "sel", null, null).get("Other CIs");
		// A user CI is labelled with its account and site, a CI given no site with Default
		// Settings.
		assertEquals("seluser (Sel,Sel Site)", cis.get(user));
		assertEquals("selgroup (Default Settings)", cis.get(group));
		assertFalse(cis.containsKey(a[2]));
		// With 2 instead of 1 as first argument, the technician CI is offered and the user CI no
		// longer is.
		cis = (Map) CMDBUtil.getInstance().getAllCIsForSelect(2L, "sel", null, null).get("Other CIs");
		assertTrue(cis.containsKey(technician) && !cis.containsKey(user));
	}

	@Test
	public void assetOptionListsOfASiteAndOfAccounts() throws Exception {
		long[] a = account("OptA");
		long[] b = account("OptB");
		long first = ci("OptA WS", 6, a[1]);
		long second = ci("OptB WS", 6, b[1]);
		insert("Resources", "RESOURCENAME", "OptA WS", "SITEID", a[1], "CIID", first);
		insert("Resources", "RESOURCENAME", "OptB WS", "SITEID", b[1], "CIID", second);
		// Each lookup must return only its own workstation paired with its name, never the other
		// account's.
		assertEquals(Map.of(first, "OptA WS"), MSPCMDBUtil.getInstance().getAllCIs(a[1]));
		assertEquals(Map.of(second, "OptB WS"), MSPCMDBUtil.getInstance().getAssetCIsForAccounts(new Long[] {b[0]}));
	}

	@Test
	public void importedFieldsTakeTheirDefaultsAndDatesTheirFormats() throws Exception {
		long type = (Long) insert("CIType", "TYPENAME", "Default Type", "TABLENAME", "CI").get("TYPEID");
		insert("CITypeAttribute", "TYPEID", type, "ATTRIBUTEID", insert("Attributes", "ATTRIBUTE", "Default Note", "COLUMNNAME", "DESCRIPTION",
				"DEFAULT_VALUE", "Imported").get("ATTRIBUTEID"));
		insert("CITypeAttribute", "TYPEID", type, "ATTRIBUTEID", 5000L);
		Properties values = new Properties();
		values.setProperty("name", "Default CI");
		// Only name is given, so the description comes from the attribute's DEFAULT_VALUE.
		assertEquals("Imported", MSPCMDBUtil.getInstance().getAttributeDataMap(values, type).get("CI_CI_DESCRIPTION"));
		assertNull(MSPCMDBUtil.getInstance().getDefaultValue("Name", type));
		try {
			// The value uses slashes while both patterns use dashes, so a ParseException must come
			// out; the empty catch is where the test passes.
			MSPCMDBUtil.getInstance().getFormattedDate("dd-MM-yyyy", "dd-MM-yyyy HH:mm", "31/12/2024");
			fail();
		} catch (ParseException e) {
		}
	}
}
