/*
 * Checks the org-role utilities against the current account, which account() sets as a string id
 * under key "1" of the MSPThreadLocal map; the @After clears it. Entity lists, role assignments
 * and association details are expected to follow whichever account is set at the time of the call.
 * The import test first writes the sample workbook and checks its header. It then writes a sheet
 * with one valid row and three rows that must be refused, each for its own reason. The rows 7000
 * to 7003 and the sample data of account 2 are expected to exist before these tests run.
 */
package com.adventnet.servicedesk.orgroles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPRoleUtilsTest extends WebTestBase {
	private RoleUtils roles;

	@Before
	public void msp() {
		roles = RoleUtils.getInstance();
	}

	@After
	public void noAccount() {
		MSPThreadLocal.set(null);
	}

	private static void account(long accountId) {
		HashMap context = new HashMap();
		// The account id is stored as a String, not a Long.
		context.put("1", String.valueOf(accountId));
		MSPThreadLocal.set(context);
	}

	@Test
	public void entityListsAndMappingsAreThoseOfTheCurrentAccount() throws Exception {
		account(7000);
		assertEquals("[{\"name\":\"Northwind HQ\",\"id\":7001}]", roles.getConfiguredEntityList("SITE", 7002L, 10, 0, false, null).get("entities").toString());
		// The mapping is made while account 7000 is current. Its association details then show it
		// only while 7000 is current again, as the lines below check.
		roles.assignRole(7002L, 7000L, 7001L);
		account(2);
		// The lower-case "site" with search text "sample" still finds the entity in account 2.
		assertEquals("Sample Site", roles.getConfiguredEntityList("site", 7002L, 10, 0, false, "sample").getJSONArray("entities").getJSONObject(0).get("name"));
		assertEquals(0, roles.getAssociationDetails(null, 7002L, 7000L).length());
		account(7000);
		assertEquals(1, roles.getAssociationDetails(null, 7002L, 7000L).length());
	}

	@Test
	public void pointOfContactAndAccountManagersComeFromTheRequestersAccount() throws Exception {
		TestRows.user(7300, "Requester", "poc@northwind.example", 7000L);
		TestRows.user(7301, "Requester", "manager@northwind.example", 7000L);
		TestRows.user(7302, "Requester", "nobody@nowhere.example", null);
		TestRows.sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 7300, ROLE_ID FROM AaaRole WHERE NAME = 'SDPointOfContact'",
				"INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 7301, ROLE_ID FROM AaaRole WHERE NAME = 'SDAccountManager'");
		// Each role resolves to its own user: the point of contact for 7001 and the account
		// manager for 7000.
		assertEquals(Arrays.asList(7300L), roles.getOrgRoleUserFor(7000L, 7001L, null));
		assertEquals(Arrays.asList(7301L), roles.getOrgRoleUserFor(7000L, 7000L, null));
		// 7302 was created without an account, so no role user is found and the list is empty.
		assertEquals(Arrays.asList(), roles.getOrgRoleUserFor(7302L, 7001L, null));
	}

	@Test
	public void importRefusesEntitiesAndUsersOutsideTheAccount() throws Exception {
		ByteArrayOutputStream sample = new ByteArrayOutputStream();
		roles.writeSampleXLS(sample);
		assertEquals("Account", Workbook.getWorkbook(new ByteArrayInputStream(sample.toByteArray())).getSheet(0).getCell(4, 0).getContents());

		String[][] rows = {{"Role", "Site", "Department / Region", "User E-mail", "Account"},
				{"Site Manager", "Northwind HQ", "", "rita@sample.example", "Sample Account"},
				{"Site Manager", "Sample Site", "", "nora@northwind.example", "Sample Account"},
				{"Site Manager", "Atlantis", "", "rita@sample.example", "Sample Account"},
				{"Department Head", "Sample Site", "Operations", "rita@sample.example", "Sample Account"}};
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		WritableWorkbook workbook = Workbook.createWorkbook(sheet);
		WritableSheet written = workbook.createSheet("OrgRoles", 0);
		// Label takes column then row, so rows[r][c] lands at column c, row r, with the header in
		// row 0.
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				written.addCell(new Label(c, r, rows[r][c]));
			}
		}
		// The bytes are read only after write() and close(), which finish the workbook in the
		// stream.
		workbook.write();
		workbook.close();
		// Rows are counted after the header. Row 1 names a site outside the account, row 2 a user
		// not in the account, and row 3 a site that does not exist. Row 4 is imported, as the next
		// assertion checks.
		assertEquals(Arrays.asList("Row 1: Unknown site: Northwind HQ", "Row 2: No user of the account has this e-mail address",
				"Row 3: Unknown site: Atlantis"), roles.importRolesFromXLS(new ByteArrayInputStream(sheet.toByteArray())));
		assertEquals(Arrays.asList(3L), roles.getOrgRoleUserFor(3L, 7003L, null));
		try {
			// Entity "7001" belongs to account 7000, so importing it for account 2 must throw with
			// this message.
			roles.addRowForXLSImport(null, null, "7001", "rita@sample.example", 2L, 2L);
			fail();
		} catch (Exception e) {
			assertEquals("The entity does not belong to the account", e.getMessage());
		}
	}
}
