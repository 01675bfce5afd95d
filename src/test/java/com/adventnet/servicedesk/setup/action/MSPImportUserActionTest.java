/*
 * Tests importing users from CSV text posted to the user import action. Rows go either to the
 * account and site chosen on the form or to the account each row names. Results are checked
 * through database lookups of the login, user, CI and site rows. The upload step's column chooser
 * is checked as well.
 */
package com.adventnet.servicedesk.setup.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MSPImportUserActionTest extends WebTestBase {

	private static String importUsers(String parameters, String csv) throws Exception {
		// The CSV is URL-encoded so its commas and newlines survive inside the form body; the
		// caller's parameters go between the import step and the CSV.
		return post("/ImportUser.do", "step=import&" + parameters + "&csvContent=" + URLEncoder.encode(csv, StandardCharsets.UTF_8), "administrator").body();
	}

	@Test
	public void usersGoToTheChosenAccountOrToTheAccountTheirRowNames() throws Exception {
		// account(...) returns two ids: index 0 is the account and index 1 is its site, as both
		// imports below use them.
		long[] account = account("Import Account");
		// siteSelect=1 takes the account and site from the form, so the single row, which has no
		// account column, lands in that site.
		String page = importUsers("siteSelect=1&accountName=" + account[0] + "&siteId=" + account[1],
				"Name,Login Name,E-Mail,Department\nImport Ann,importann,ann@import.example,Import Sales\n");
		assertTrue(page, page.contains("Imported: 1") && page.contains("Site: Import Account Site"));
		Long ann = (Long) value("AaaLogin", "USER_ID", "NAME", "importann");
		// Follows the login name to the user id, then to the user's CI, then to the CI's site,
		// which must be the chosen site.
		assertEquals(account[1], value("CI", "SITEID", "CIID", value("SDUser", "CIID", "USERID", ann)));
		assertEquals(account[0], (long) AccountUtil.getInstance().getRequesterAccount(ann));

		// siteSelect=0 with accountInCsv reads the account from each row. The second row names an
		// unknown account, so only one row is imported and "Row 2:" is reported. No organization
		// is created for its site.
		page = importUsers("siteSelect=0&accountInCsv=true&accountId=2&siteId=" + account[1],
				"Name,Site,Account\nImport Bob,Import North,Import Account\nImport Eve,Import South,No Such Account\n");
		assertTrue(page, page.contains("Imported: 1") && page.contains("Accounts read from the CSV") && page.contains("Row 2:"));
		Long north = AccountUtil.getInstance().getSiteId("Import Account", "Import North");
		assertEquals(north, value("CI", "SITEID", "CINAME", "Import Bob"));
		assertNull(value("SDOrganization", "ORG_ID", "NAME", "Import South"));
	}

	@Test
	public void theAccountColumnChooserListsTheColumnsOfTheCsv() throws Exception {
		// The upload step lists the CSV header columns as options indexed from 0, so the third
		// header, Account, gets value 2.
		String page = post("/ImportUser.do", "step=upload&accountInCsv=true&siteId=3&csvContent=Name%2CSite%2CAccount%0A", "administrator").body();
		assertTrue(page, page.contains("<option value=\"2\">Account</option>") && !page.contains("Basic "));
		// Without a siteId the chooser still lists the columns.
		page = post("/ImportUser.do", "step=upload&accountInCsv=true&csvContent=Name%2CSite%2CAccount%0A", "administrator").body();
		assertTrue(page, page.contains("<option value=\"2\">Account</option>"));
	}
}
