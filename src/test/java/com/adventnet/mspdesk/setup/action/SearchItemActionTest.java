package com.adventnet.mspdesk.setup.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class SearchItemActionTest extends WebTestBase {

	@Test
	public void workstationsOfTheSiteForRulesElseAll() throws Exception {
		long[] account = account("Item5 Account");
		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=Item5+WS1&siteId=" + account[1], "administrator");
		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=Item5+WS2", "administrator");
		String rule = get("/SearchItem.do?criteria=Workstation+Name&from=rule&siteID=" + account[1], "administrator").body();
		assertTrue(rule, rule.contains("Item5 WS1") && !rule.contains("Item5 WS2"));
		String all = get("/SearchItem.do?criteria=Workstation+Name", "administrator").body();
		assertTrue(all, all.contains("Item5 WS1") && all.contains("Item5 WS2"));
		assertFalse(get("/SearchItem.do?criteria=Technician+Name", "administrator").body().contains("Item5"));
	}
}
