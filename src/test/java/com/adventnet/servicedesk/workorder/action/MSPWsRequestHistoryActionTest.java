/*
 * Tests that a workstation's request history is shown for a workstation in the sample site, and
 * refused with 403 to the technician for a workstation in another account. The helper inserts the
 * rows that link a CI, its resource and a request.
 */
package com.adventnet.servicedesk.workorder.action;

import static com.calvodex.servicedesk.RequestFixtures.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPWsRequestHistoryActionTest extends WebTestBase {

	/** A workstation (its CI in the site) with one request. */
	private static Object workstation(String name, Long[] accountAndSite) throws Exception {
		// Index 1 of accountAndSite is the site; CI type 6 is used for workstations here.
		Object ciId = insert("CI", "CINAME", name, "CITYPEID", 6L, "SITEID", accountAndSite[1]).get("CIID");
		Object resourceId = insert("Resources", "RESOURCENAME", name, "SITEID", accountAndSite[1], "CIID", ciId).get("RESOURCEID");
		// The work order is inserted first, and its WORKORDERID feeds the state row with status 1.
		insert("WorkOrderStates", "WORKORDERID", insert("WorkOrder", "TITLE", "Request of " + name, "SITEID", accountAndSite[1], "RESOURCEID", resourceId).get("WORKORDERID"), "STATUSID", 1L);
		return resourceId;
	}

	@Test
	public void historyListsTheWorkstationsRequestsOfTheUsersAccountsOnly() throws Exception {
		// Account 2 with site 3.
		Object own = workstation("WS-SAMPLE-1", new Long[] {2L, 3L});
		Object foreign = workstation("WS-OTHER-1", RequestFixtures.account("Workstation Account"));
		String history = get("/WsRequestHistory.do?wsId=" + own, "administrator").body();
		assertTrue(history, history.contains("Request of WS-SAMPLE-1"));
		// The technician gets 403 for the workstation of the other account.
		assertEquals(403, get("/WsRequestHistory.do?wsId=" + foreign, "tech").statusCode());
	}
}
