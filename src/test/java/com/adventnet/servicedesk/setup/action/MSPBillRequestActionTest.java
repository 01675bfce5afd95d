/*
 * Checks MSPBillRequest.do. Billing a request sets ISBILLED on its WorkOrderToContract row and
 * adds a WOJobSheetConfirmation row, and unbilling reverses both. A GET is refused with 403. The
 * list view bills only those requests that have a contract link.
 */
package com.adventnet.servicedesk.setup.action;

import static com.calvodex.servicedesk.RequestFixtures.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPBillRequestActionTest extends WebTestBase {

	@Test
	public void requestIsBilledOnceAndUnbilled() throws Exception {
		Long woId = RequestFixtures.request("Bill me", 3);
		assertEquals(302, post("/MSPBillRequest.do", "workOrderID=" + woId + "&operation=BILL", "administrator").statusCode());
		// A second BILL of the same request answers the same redirect and leaves one billed state.
		assertEquals(302, post("/MSPBillRequest.do", "workOrderID=" + woId + "&operation=BILL", "administrator").statusCode());
		assertEquals(true, value("WorkOrderToContract", "WORKORDERID", woId, "ISBILLED"));
		assertEquals(woId, value("WOJobSheetConfirmation", "WORKORDERID", woId, "WORKORDERID"));
		post("/MSPBillRequest.do", "workOrderID=" + woId + "&operation=UNBILL", "administrator");
		assertEquals(false, value("WorkOrderToContract", "WORKORDERID", woId, "ISBILLED"));
		assertNull(value("WOJobSheetConfirmation", "WORKORDERID", woId, "WORKORDERID"));
		// Even the administrator gets 403 on a GET, so billing is accepted only as a POST.
		assertEquals(403, get("/MSPBillRequest.do?workOrderID=" + woId + "&operation=BILL", "administrator").statusCode());
	}

	@Test
	public void listViewBillsOnlyRequestsInAContract() throws Exception {
		Long inContract = RequestFixtures.request("Contract bill", 3);
		RequestFixtures.insert("WorkOrderToContract", "WORKORDERID", inContract, "CONTRACTID", RequestFixtures.contract("Bulk bill", 2L, "Charge Per Hour"));
		Long without = RequestFixtures.request("No contract bill", 3);
		assertEquals(200, post("/MSPBillRequest.do", "fromListView=true&billAction=2&workOrderIDS=" + inContract + "," + without, "administrator").statusCode());
		assertEquals(true, value("WorkOrderToContract", "WORKORDERID", inContract, "ISBILLED"));
		// The request without a contract has no WorkOrderToContract row, so the read returns null
		// rather than false.
		assertNull(value("WorkOrderToContract", "WORKORDERID", without, "ISBILLED"));
	}
}
