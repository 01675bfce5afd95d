/*
 * Tests bulk status edits over HTTP: requests within the user's accounts take the new status,
 * while a request of another account is refused by id and keeps its status.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;

import org.junit.Test;

public class MSPBulkEditRequestActionTest extends WebTestBase {

	/**
	 * STATUSID of the request's WorkOrderStates row.
	 */
	private static Object status(Long woId) throws Exception {
		return DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL), "STATUSID");
	}

	@Test
	public void selectedRequestsOfTheUsersAccountsGetTheStatus() throws Exception {
		Long first = RequestFixtures.request("Bulk one", 1);
		Long second = RequestFixtures.request("Bulk two", 1);
		Long[] other = RequestFixtures.account("Bulk Account");
		Long foreign = RequestFixtures.request("Bulk foreign", other[1], other[0], 1, null);
		// Posting On Hold moves the two own requests to status 2; the foreign one stays at 1 and
		// the page names its id.
		HttpResponse<String> page = post("/BulkEditRequest.do", "woIDs=" + first + "," + second + "," + foreign + "&status=On+Hold", "tech");
		assertTrue(page.body(), page.body().contains(foreign + ": You are not authorized to edit request " + foreign));
		assertEquals(2L, status(first));
		assertEquals(2L, status(second));
		assertEquals(1L, status(foreign));
	}
}
