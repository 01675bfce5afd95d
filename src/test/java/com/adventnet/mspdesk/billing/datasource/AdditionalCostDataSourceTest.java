/*
 * Checks the additional cost report at /AdditionalCostReport.do. The first test inserts work
 * orders, charges, contract links and billing states directly through TestRows, then checks which
 * charges the report lists, how it rounds and escapes them, and that a comma locale changes only
 * the decimal sign. The second test builds the same data through the request operations (add,
 * associate contract, worklog with costs, close) on the seeded contract 6000.
 */
package com.adventnet.mspdesk.billing.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

import org.junit.Test;

public class AdditionalCostDataSourceTest extends WebTestBase {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Fixed once when the class loads, so the rows and the report windows measure from the same
	 * instant.
	 */
	private static final long NOW = System.currentTimeMillis();

	/**
	 * Adds a work order completed at the given time, with the given status, mapped to account 2,
	 * and returns its WORKORDERID. In the first test, status 4 is the closed state the report
	 * includes and 1 is an open one it leaves out.
	 */
	private static Object request(long completed, long status) throws Exception {
		Object id = TestRows.add("WorkOrder", "TITLE", "Cost request", "COMPLETEDTIME", completed).get("WORKORDERID");
		TestRows.add("WorkOrderStates", "WORKORDERID", id, "STATUSID", status);
		TestRows.add("WorkOrderAccountMapping", "WORKORDERID", id, "ACCOUNTID", 2L);
		return id;
	}

	/**
	 * Adds one charge for the request and links it to the contract and its billing status. The
	 * report expects status 1 to be listed and status 2 (already billed) to be left out.
	 */
	private static void charge(Object request, Object contract, String description, long quantity, double price, int billingStatus) throws Exception {
		Object charge = TestRows.add("ChargesTable", "CREATEDTIME", NOW).get("CHARGEID");
		TestRows.add("WorkOrderToCharge", "CHARGEID", charge, "WORKORDERID", request);
		TestRows.add("AddRequestCharges", "REQUESTCHARGEID", charge, "DESCRIPTION", description, "QUANTITY", quantity, "PRICE", price);
		TestRows.add("WorklogToContract", "CHARGEID", charge, "CONTRACTID", contract);
		TestRows.add("WorklogBillingStatus", "CHARGEID", charge, "BILLINGSTATUS", billingStatus);
	}

	@Test
	public void reportListsTheUnbilledChargesOfClosedRequestsInThePeriod() throws Exception {
		Object contract = TestRows.add("AccountContract", "CONTRACTNAME", "Cost Contract", "ACCOUNTID", 2L).get("CONTRACTID");
		Object closed = request(NOW - DAY, 4L);
		charge(closed, contract, "Cable <5m>", 1, 0.125, 1);
		charge(closed, contract, "Toner", 3, 0.125, 1);
		charge(closed, contract, "Billed disk", 3, 2.5, 2);
		charge(request(NOW - DAY, 1L), contract, "Open request part", 1, 9, 1);
		// Completed 40 days back, this falls outside the seven-day window built below.
		charge(request(NOW - 40 * DAY, 4L), contract, "Old part", 1, 9, 1);

		String url = "/AdditionalCostReport.do?contractID=" + contract + "&fromdate=" + (NOW - 7 * DAY) + "&todate=" + NOW;
		String report = get(url, "administrator").body();
		assertTrue(report, report.contains(">" + closed + "<") && report.contains("Cable &lt;5m&gt;"));
		// 1 × 0.125 = 0.125 must show as 0.12 and 3 × 0.125 = 0.375 as 0.38. Both fit rounding
		// half to even to two places.
		assertTrue(report.contains(">0.12<") && report.contains(">0.38<"));
		// Each row is left out for its own reason: billing status 2, an open request, or a
		// completion time outside the window.
		assertFalse(report.contains("Billed disk") || report.contains("Open request part") || report.contains("Old part"));
		// A server whose default locale writes decimals with a comma reports the same amounts.
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide, so the finally block puts it back for the tests that run
		// afterwards.
		Locale.setDefault(Locale.GERMANY);
		try {
			report = get(url, "administrator").body();
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(report, report.contains(">0,12<") && report.contains(">0,38<"));
		// A contractID that is not a number must give 400 rather than a report.
		assertEquals(400, get("/AdditionalCostReport.do?contractID=x", "administrator").statusCode());
	}

	@Test
	public void theSeededContractReportsTheCostsOfAWorklogAddedToItsClosedRequest() throws Exception {
		// Rita Requester, Sample Account and Sample Site are seeded names. The second request is
		// never tied to the contract.
		String woId = new JSONObject(post("/RequestOperation.do", "operation=AddRequest&subject=Parts&requester=Rita+Requester&account=Sample+Account&site=Sample+Site", "administrator").body()).get("workorderid").toString();
		String other = new JSONObject(post("/RequestOperation.do", "operation=AddRequest&subject=Other&requester=Rita+Requester&account=Sample+Account&site=Sample+Site", "administrator").body()).get("workorderid").toString();
		String page = get("/AssociateContract.do?woId=" + woId, "administrator").body();
		assertTrue(page, page.contains("<option value=\"6000\" >Sample Support (fixed charge)</option>"));
		post("/AssociateContract.do", "woId=" + woId + "&contractId=6000", "administrator");
		for (String id : new String[] {woId, other}) {
			// The first request gets Fan, 2 × 7.5, which should report 15.00, and Screws at 1.25.
			// The other request gets a Stray cost.
			post("/RequestOperation.do", "operation=AddWorkLog&workOrderID=" + id + "&additionalcosts=" + URLEncoder.encode(id.equals(woId)
					? "[{\"description\":\"Fan\",\"quantity\":2,\"price\":7.5},{\"description\":\"Screws\",\"price\":1.25}]" : "[{\"description\":\"Stray\",\"price\":3}]", StandardCharsets.UTF_8), "administrator");
			post("/RequestOperation.do", "operation=EditRequest&workOrderID=" + id + "&status=Closed", "administrator");
		}
		JSONObject details = new JSONObject(get("/RequestOperation.do?operation=GetRequestDetails&workOrderID=" + woId, "administrator").body()).getJSONObject("details");
		assertEquals("6000 Sample Support", details.get("CONTRACTID") + " " + details.get("CONTRACTNAME"));
		// The requests are closed during the test, so after NOW; the window therefore runs from
		// NOW to a day later.
		String report = get("/AdditionalCostReport.do?contractID=6000&fromdate=" + NOW + "&todate=" + (NOW + DAY), "administrator").body();
		assertTrue(report, report.contains(">" + woId + "<") && report.contains(">Fan<") && report.contains(">15.00<") && report.contains(">Screws<") && report.contains(">1.25<"));
		assertFalse(report.contains("Stray"));
		Object strayCharge = RequestFixtures.value("WorkOrderToCharge", "WORKORDERID", Long.valueOf(other), "CHARGEID");
		// The charge of the request with no contract must have no contract link, which is why
		// Stray does not appear.
		assertEquals(null, RequestFixtures.value("WorklogToContract", "CHARGEID", strayCharge, "CONTRACTID"));
	}
}
