package com.adventnet.servicedesk.contract.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPContractDefActionTest extends WebTestBase {
	private static Long contract(String name) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("MaintenanceContract",
				new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), name, 0), "CONTRACTID");
	}

	@Test
	public void contractIsAddedToTheAccountAndListedForItsUsers() throws Exception {
		String body = post("/ContractDef.do", "persistentAccountId=2&contractName=MC6+Sample&fromDate=2026-01-01&toDate=2026-12-31&addButton=Add", "administrator").body();
		assertTrue(body, body.contains("The contract has been added."));
		assertTrue(post("/ContractDef.do", "contractName=MC6+Own&addButton=Add", "administrator").body().contains("The contract has been added."));
		assertEquals(2L, DBUtilities.getInstance().getResultObject("ContractAccountMapping",
				new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contract("MC6 Sample"), 0), "ACCOUNTID"));
		assertTrue(post("/ContractDef.do", "contractName=MC6+Bad&fromDate=2026-02-01&toDate=2026-01-01&addButton=Add", "administrator").body()
				.contains("The contract could not be added."));

		String own = get("/ContractList.do", "tech").body();
		assertTrue(own, own.contains("MC6 Sample") && own.contains("Sample Account"));
		assertFalse(own.contains("MC6 Own"));
		assertTrue(get("/ContractList.do", "administrator").body().contains("MC6 Own"));
	}

	@Test
	public void resourcesOfTheContractAreSearchedWithinTheAccount() throws Exception {
		post("/ContractDef.do", "persistentAccountId=2&contractName=MC6+Cover&addButton=Add", "administrator");
		post("/ContractDef.do", "persistentAccountId=1&contractName=MC6+Other&addButton=Add", "administrator");
		for (String name : new String[] {"MC6 Laptop", "MC6 Printer"}) {
			Object resource = TestRows.add("Resources", "RESOURCENAME", name, "SITEID", 3L).get("RESOURCEID");
			TestRows.add("ContractResources", "CONTRACTID", contract("MC6 Cover"), "RESOURCEID", resource);
		}
		String body = get("/ContractResources.do?contractID=" + contract("MC6 Cover") + "&searchString=LAP", "tech").body();
		assertTrue(body, body.contains("MC6 Laptop"));
		assertFalse(body.contains("MC6 Printer"));
		assertEquals(403, get("/ContractResources.do?contractID=" + contract("MC6 Other"), "tech").statusCode());
	}
}
