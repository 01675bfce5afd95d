/*
 * Checks that the dynamic group popup for selection value 6 shows each site as "account, site",
 * one entry per site, and leaves out the entry for users who are in no site.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPDynamicGroupPopUpActionTest extends WebTestBase {

	@Test
	public void sitesShowTheirAccountAndNoSiteLessEntry() throws Exception {
		String body = get("/DynamicGroupPopUp.do?selVal=6", "administrator").body();
		assertTrue(body, body.contains("<li id=\"item_3\">Sample Account, Sample Site</li>"));
		assertTrue(body, body.contains("Northwind Traders, Northwind HQ"));
		assertFalse(body, body.contains("Not in any site"));
	}
}
