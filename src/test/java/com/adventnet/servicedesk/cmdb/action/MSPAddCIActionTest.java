/*
 * Checks the add-CI form and save for accounts and sites. For workstations (type 6) the
 * administrator sees "account, site" choices, including a newly created account, while the
 * technician does not. Type 1 goes to the admin account form, and saving a workstation with a
 * siteId stores that site on the CI and links a Resources row to it.
 */
package com.adventnet.servicedesk.cmdb.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPAddCIActionTest extends WebTestBase {

	@Test
	public void formListsTheSitesOfTheUsersAccountsAndAccountsGoToTheAdminForm() throws Exception {
		long[] account = account("Add Account");
		String form = get("/AddCI.do?mode=showForm&ciTypeId=6", "administrator").body();
		assertTrue(form, form.contains("Sample Account, Sample Site") && form.contains("Add Account, Add Account Site"));
		assertFalse(get("/AddCI.do?mode=showForm&ciTypeId=6", "tech").body().contains("Add Account"));
		// This request spells the parameter ciTypeID, and the page must report CI type 1 on the
		// admin account form.
		form = get("/AddCI.do?mode=showForm&ciTypeID=1", "administrator").body();
		assertTrue(form, form.contains("Admin form: account") && form.contains("CI type 1; show form: true"));

		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=Add+WS&siteId=" + account[1], "administrator");
		// value(table, column, whereColumn, whereValue) reads one column of the matching row, here
		// the id of the saved CI.
		Object ci = value("CI", "CIID", "CINAME", "Add WS");
		assertEquals(account[1], value("CI", "SITEID", "CIID", ci));
		assertEquals(ci, value("Resources", "CIID", "RESOURCENAME", "Add WS"));
	}
}
