/*
 * Checks the workstation search of the item picker. With from=rule and a siteID it lists only that
 * site's workstations, without them it lists every workstation, and a technician-name search lists
 * none of them. Index 1 of the array from account(...) is used as the site id.
 */
package com.adventnet.mspdesk.setup.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class SearchItemActionTest extends WebTestBase {

	@Test
	public void workstationsOfTheSiteForRulesElseAll() throws Exception {
		long[] account = account("Picker Account");
		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=Picker+WS1&siteId=" + account[1], "administrator");
		// This workstation is saved without a siteId, so it belongs to no site and only the
		// unfiltered search may show it.
		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=Picker+WS2", "administrator");
		String rule = get("/SearchItem.do?criteria=Workstation+Name&from=rule&siteID=" + account[1], "administrator").body();
		assertTrue(rule, rule.contains("Picker WS1") && !rule.contains("Picker WS2"));
		String all = get("/SearchItem.do?criteria=Workstation+Name", "administrator").body();
		assertTrue(all, all.contains("Picker WS1") && all.contains("Picker WS2"));
		assertFalse(get("/SearchItem.do?criteria=Technician+Name", "administrator").body().contains("Picker"));
	}
}
