/*
 * Checks AssociateContract.do. The GET page must offer only the account's active contracts for a
 * request. The POST must link the chosen contract to the request and its worklogs, record history
 * and redirect to the request view. A contract of another account is refused without linking
 * anything, and a user without the needed role gets 403.
 */
package com.adventnet.servicedesk.setup.action;

import static com.calvodex.servicedesk.RequestFixtures.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;

import org.junit.Test;

public class AssociateContractActionTest extends WebTestBase {

	@Test
	public void choicePageListsTheAccountsActiveContracts() throws Exception {
		Long woId = RequestFixtures.request("Choose a contract", 1);
		Long hourly = RequestFixtures.contract("Hourly support", 2L, "Charge Per Hour");
		// The contract inserted with TODATE 1 is expected to count as expired and be left out of
		// the choices.
		RequestFixtures.insert("AccountContract", "CONTRACTNAME", "Expired support", "ACCOUNTID", 2L, "TODATE", 1L);
		String page = get("/AssociateContract.do?woId=" + woId, "administrator").body();
		// The option text follows the contract name with its charge type in lower case, in
		// parentheses.
		assertTrue(page, page.contains("<option value=\"" + hourly + "\" >Hourly support (charge per hour)</option>"));
		assertFalse(page, page.contains("Expired support"));
		assertTrue(page, page.contains("The request has no worklogs."));
	}

	@Test
	public void postedContractIsAssociatedWithTheRequestAndItsWorklogs() throws Exception {
		Long woId = RequestFixtures.request("Associate a contract", 1);
		Long worklog = RequestFixtures.worklog(woId);
		Long contract = RequestFixtures.contract("Associated support", 2L, "Charge Per Hour");
		// convertWorklogs=true moves the worklog onto the contract. markRequestAsNonBillable=on is
		// expected to store ISBILLABLE as false.
		HttpResponse<String> done = post("/AssociateContract.do", "woId=" + woId + "&contractId=" + contract + "&convertWorklogs=true&markRequestAsNonBillable=on", "administrator");
		assertTrue(done.headers().firstValue("Location").get().endsWith("/WorkOrder.do?woMode=viewWO&woID=" + woId));
		assertEquals(contract, value("WorkOrderToContract", "WORKORDERID", woId, "CONTRACTID"));
		assertEquals(false, value("WorkOrderToContract", "WORKORDERID", woId, "ISBILLABLE"));
		assertEquals(contract, value("WorklogToContract", "CHARGEID", worklog, "CONTRACTID"));
		assertEquals("Contract Associated", value("WorkOrderHistory", "WORKORDERID", woId, "OPERATION"));
	}

	@Test
	public void otherAccountsContractsAndUsersWithoutTheRoleAreRefused() throws Exception {
		Long woId = RequestFixtures.request("Refused contract", 1);
		Long foreign = RequestFixtures.contract("Foreign support", RequestFixtures.account("Contract Account")[0], "Charge Per Hour");
		// The refused post still answers with a redirect, so the refusal shows only as the missing
		// WorkOrderToContract row.
		assertEquals(302, post("/AssociateContract.do", "woId=" + woId + "&contractId=" + foreign, "administrator").statusCode());
		assertNull(value("WorkOrderToContract", "WORKORDERID", woId, "CONTRACTID"));
		assertEquals(403, get("/AssociateContract.do?woId=" + woId, "tech").statusCode());
	}
}
