/*
 * Tests the work order action's job sheet print and view modes. Requests created by the fixtures
 * belong to the sample account and are fetched as the technician. A requester asking for a job
 * sheet is redirected to the authorization error page.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;

import org.junit.Test;

public class MSPWorkOrderActionTest extends WebTestBase {

	@Test
	public void jobSheetIsPrintedForRequestsNoLongerOpen() throws Exception {
		// Status 3 counts as no longer open and status 1 as open. The angle brackets in the title
		// check that it is HTML-escaped.
		Long resolved = RequestFixtures.request("Fix <the> router", 3);
		Long open = RequestFixtures.request("Still open", 1);
		// woIDJS takes comma-separated ids; only the resolved one gets a sheet.
		HttpResponse<String> page = get("/WorkOrder.do?woMode=jobSheetPrintWO&woIDJS=" + open + "," + resolved, "tech");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("Job Sheet of request " + resolved + "</h2>"));
		assertTrue(page.body(), page.body().contains("<td>Fix &lt;the&gt; router</td></tr><tr><td>Account</td><td>Sample Account</td>"));
		// Open ids are listed as not printed, each followed by a space.
		assertTrue(page.body(), page.body().contains("Requests still open, not printed: " + open + " "));
		HttpResponse<String> refused = get("/WorkOrder.do?woMode=jobSheetPrintWO&woID=" + resolved, "requester");
		// A requester is redirected with 302 instead of being shown the sheet.
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").get().endsWith("/jsp/AuthError.jsp"));
	}

	@Test
	public void viewModeShowsTheRequest() throws Exception {
		Long woId = RequestFixtures.request("Viewed request", 1);
		HttpResponse<String> page = get("/WorkOrder.do?woMode=viewWO&woID=" + woId, "tech");
		assertTrue(page.body(), page.body().contains("<h1>Request " + woId + ": Viewed request</h1>"));
		assertTrue(page.body(), page.body().contains("<th>ACCOUNT</th><td>Sample Account</td>"));
	}
}
