/*
 * Checks the action that marks a request and its worklogs billable or not. mark posts an operation
 * with addButton and allWorklogs set and returns the page. The tests cover several cases: a
 * request and its worklog become non-billable with a history entry, and a billed per-incident
 * request stays billable with Failure. A technician's mark leaves worklogs unchanged, and a
 * requester is refused. A fixed-charge request first shows its plan page and is changed only by a
 * post that carries addButton.
 */
package com.adventnet.mspdesk.workorder.action;

import static com.calvodex.servicedesk.RequestFixtures.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MarkRequestForBillingActionTest extends WebTestBase {

	/**
	 * Always sends addButton=true, allWorklogs=on and desc=warranty, so both the request and all
	 * its worklogs are targeted.
	 */
	private static String mark(Long woId, String operation, String user) throws Exception {
		return post("/MarkRequestForBilling.do", "workOrderID=" + woId + "&operation=" + operation + "&addButton=true&allWorklogs=on&desc=warranty", user).body();
	}

	@Test
	public void requestAndItsWorklogsAreMarkedNonBillable() throws Exception {
		Long woId = RequestFixtures.request("Warranty repair", 1);
		Long worklog = RequestFixtures.worklog(woId);
		assertTrue(mark(woId, "REQNONBILL", "administrator").contains("<p class=\"result\">Success</p>"));
		assertEquals(false, value("WorkOrderToContract", "WORKORDERID", woId, "ISBILLABLE"));
		assertEquals(false, value("ChargesTable", "CHARGEID", worklog, "ISBILLABLE"));
		// The history row found for the request gives the HISTORYID used to read both its
		// operation and its diff.
		Object history = value("WorkOrderHistory", "WORKORDERID", woId, "HISTORYID");
		assertEquals("REQNONBILL", value("WorkOrderHistory", "HISTORYID", history, "OPERATION"));
		// The diff keeps the new value as the text "false", not as a boolean.
		assertEquals("false", value("WorkOrderHistoryDiff", "HISTORYID", history, "CURRENT_VALUE"));
	}

	@Test
	public void billedIncidentsStayAndTheRulesDecideForOthers() throws Exception {
		Long billed = RequestFixtures.request("Billed incident", 3);
		// The request is linked to a Charge Per Incident contract with ISBILLED true, so marking
		// it fails and ISBILLABLE stays true.
		RequestFixtures.insert("WorkOrderToContract", "WORKORDERID", billed, "CONTRACTID", RequestFixtures.contract("Incidents", 2L, "Charge Per Incident"), "ISBILLED", true);
		assertTrue(mark(billed, "REQNONBILL", "administrator").contains("<p class=\"result\">Failure</p>"));
		assertEquals(true, value("WorkOrderToContract", "WORKORDERID", billed, "ISBILLABLE"));
		Long woId = RequestFixtures.request("Technician marks", 1);
		Long worklog = RequestFixtures.worklog(woId);
		assertTrue(mark(woId, "REQNONBILL", "tech").contains("Success"));
		assertEquals(false, value("WorkOrderToContract", "WORKORDERID", woId, "ISBILLABLE"));
		// Even with allWorklogs=on, the technician's mark leaves the worklog billable.
		assertEquals(true, value("ChargesTable", "CHARGEID", worklog, "ISBILLABLE"));
		assertEquals(403, post("/MarkRequestForBilling.do", "workOrderID=" + woId + "&operation=REQBILL&addButton=true", "requester").statusCode());
	}

	@Test
	public void aFixedChargeRequestOpensItsPageAndIsMarkedOnlyOnSave() throws Exception {
		Long woId = RequestFixtures.request("Fixed charge", 1);
		RequestFixtures.insert("WorkOrderToContract", "WORKORDERID", woId, "CONTRACTID", RequestFixtures.contract("Fixed", 2L, "Fixed Charge"));
		String page = get("/MarkRequestForBilling.do?workOrderID=" + woId, "administrator").body();
		assertTrue(page, page.contains("Service plan: Fixed Charge") && !page.contains("class=\"result\""));
		// This post has no addButton, so the request stays billable.
		post("/MarkRequestForBilling.do", "workOrderID=" + woId + "&operation=REQNONBILL", "administrator");
		assertEquals(true, value("WorkOrderToContract", "WORKORDERID", woId, "ISBILLABLE"));
	}
}
