/*
 * Tests the rule popup, which lists the values a rule criterion can pick for a given selection
 * value. The lists are scoped by the listed accounts, by a site's account or by the session
 * account, with archive rules exempt. Every call runs as the administrator through the popup
 * helper. One test switches a global default site on and deletes it in a finally block.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPRulePopupActionTest extends WebTestBase {

	/**
	 * Appends the query string to the popup URL; each caller passes it unencoded except where it
	 * encodes '#' itself.
	 */
	private static String popup(String query) throws Exception {
		return get("/RulePopup.do?" + query, "administrator").body();
	}

	@Test
	public void autoActionValuesComeFromTheListedAccountsOrFromAll() throws Exception {
		// With accountsList=7000, only that account's queues appear, and critId=c1 names the
		// returned ruleDiv.
		String listed = popup("selVal=14&mode=forautoaction&accountsList=7000&critId=c1&element1=queue");
		assertTrue(listed, listed.contains("ruleDiv_c1") && listed.contains("Northwind Desk"));
		assertFalse(listed, listed.contains("Sample Desk"));
		// With customtriggerAllAccounts=false, queues of both accounts appear.
		String all = popup("selVal=14&mode=forautoaction&accountsList=7000&customtriggerAllAccounts=false");
		assertTrue(all, all.contains("Northwind Desk") && all.contains("Sample Desk"));
		// Each '#' becomes %23 so it is not read as a URL fragment. The list then joins accounts 2
		// and 7000, and the categories of both appear.
		String categories = popup("selVal=10&mode=forautoaction&accountsList=2#----#7000".replace("#", "%23"));
		assertTrue(categories, categories.contains("Hardware") && categories.contains("Payroll") && categories.contains("Shipping"));
	}

	@Test
	public void siteModeListsTheSitesAccountValues() throws Exception {
		// siteID=3 lists the categories of that site's account, so the other account's Shipping is
		// missing.
		String categories = popup("selVal=10&mode=add&siteID=3&element1=cat");
		assertTrue(categories, categories.contains("<h1>Category</h1>") && categories.contains("Payroll") && categories.contains("Hardware"));
		assertFalse(categories, categories.contains("Shipping"));
		// An account text field lists its values under its label, without a "-" entry.
		String tier = popup("selVal=ACC_UDF_CHAR1&mode=add");
		assertTrue(tier, tier.contains("<h1>Service Tier</h1>") && tier.contains(">Gold<"));
		assertFalse(tier, tier.contains(">-<"));
		assertTrue(popup("selVal=ACC_UDF_LONG1&mode=add").contains("Value type: long"));
	}

	@Test
	public void requestersAreNotListedForTheDefaultSite() throws Exception {
		assertTrue(popup("selVal=6&mode=add&siteID=3").contains("Rita Requester"));
		// Making site 3 the default site hides its requesters. The finally block deletes the
		// setting so later tests see none.
		ServiceDeskUtil.addOrUpdateGlobalConfig("MSPSettings", "DEFAULT_SITE", "3");
		try {
			assertFalse(popup("selVal=6&mode=add&siteID=3").contains("Rita Requester"));
		} finally {
			TestRows.sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'DEFAULT_SITE'");
		}
	}

	@Test
	public void theParentScopesByAccountExceptForArchiveRules() throws Exception {
		// The session account 7000 scopes departments, so another account's Operations is missing.
		String departments = popup("selVal=7&mode=add&persistentAccountId=7000");
		assertTrue(departments, departments.contains("Warehouse"));
		assertFalse(departments, departments.contains("Operations"));
		// isArchive=true lifts the account scope, so categories of both accounts appear.
		String archive = popup("selVal=10&mode=add&isArchive=true&persistentAccountId=7000");
		assertTrue(archive, archive.contains("Payroll") && archive.contains("Shipping"));
	}
}
