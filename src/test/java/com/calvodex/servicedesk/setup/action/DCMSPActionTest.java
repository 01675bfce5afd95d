package com.calvodex.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;

import com.calvodex.servicedesk.StandIn;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class DCMSPActionTest extends WebTestBase {
	private static String body(String query) throws Exception {
		return get("/DCMSP.do?operation=" + query, "administrator").body();
	}

	@Test
	public void answersCustomerIdsUnsyncedAccountsAndStoppedServer() throws Exception {
		System.setProperty("dc.server.url", StandIn.base());
		String id = StandIn.call("/servlets/DCPluginServelet?action=addCustomer&customerName=Sample+Account").replaceAll(".*customerId=\"(\\d+)\".*", "$1");
		assertEquals("dccustomerid:" + id, body("getdccusid&accountID=2"));
		assertEquals("dccustomerid:" + id, body("getFirstCustomerID&accountID=2"));
		assertEquals("dccustomerid:-1", body("getdccusid&accountName=No+Such+Customer"));
		assertEquals("This account is not synchronized with Desktop Central.", body("getFirstCustomerID&accountID=1"));
		// tech serves the sample account only; a technician without accounts gets no account's id
		StandIn.call("/servlets/DCPluginServelet?action=addCustomer&customerName=Northwind+Traders");
		assertEquals("dccustomerid:-1", get("/DCMSP.do?operation=getdccusid&accountName=Northwind+Traders", "tech").body());
		// User 2424 signs in as no.accounts, the local part of the address, as TestRows.user sets
		// it.
		TestRows.user(2424, "Technician", "no.accounts@msp.example", null);
		assertEquals("This account is not synchronized with Desktop Central.", get("/DCMSP.do?operation=getFirstCustomerID", "no.accounts").body());
		System.setProperty("dc.server.url", "");
		assertEquals("The Desktop Central server is not running.", body("getdccusid&accountID=2"));
	}
}
