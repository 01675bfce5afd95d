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

	private static String resources(String contract, String user) throws Exception {
		return get("/ContractResources.do?persistentAccountId=2&contractID=" + contract(contract), user).body();
	}

	private static void workstation(String name, long site) throws Exception {
		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=" + name + "&siteId=" + site, "administrator");
	}

	@Test
	public void resourcesOfTheChosenAccountAreListedAndSearched() throws Exception {
		post("/ContractDef.do", "persistentAccountId=2&contractName=MC6+Cover&addButton=Add", "administrator");
		workstation("MC6+Laptop", 3L);
		workstation("MC6+Printer", 3L);
		workstation("MC6+Lathe", 7001L);
		String body = resources("MC6 Cover", "administrator");
		assertTrue(body, body.contains("MC6 Laptop") && body.contains("MC6 Printer") && !body.contains("MC6 Lathe"));
		body = get("/ContractResources.do?persistentAccountId=2&searchString=LAP&contractID=" + contract("MC6 Cover"), "tech").body();
		assertTrue(body, body.contains("MC6 Laptop") && !body.contains("MC6 Printer"));
	}

	@Test
	public void aTechnicianRestrictedToHisSitesSeesOnlyTheirResources() throws Exception {
		post("/ContractDef.do", "persistentAccountId=2&contractName=MC6+Sites&addButton=Add", "administrator");
		Object site = TestRows.add("SDOrganization", "NAME", "MC6 Site").get("ORG_ID");
		TestRows.add("SiteDefinition", "SITEID", site);
		TestRows.add("AccountSiteMapping", "ACCOUNTID", 2L, "SITEID", site);
		workstation("MC6+Desk", 3L);
		workstation("MC6+Tablet", (Long) site);
		TestRows.user(6100, "Technician", "mc6tech@msp.example", null);
		TestRows.sql("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (6100, 3)", "INSERT INTO AaaUserRole (USER_ID, ROLE_ID) "
				+ "SELECT 6100, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewContract', 'ViewAssociatedSiteData')");
		assertTrue(resources("MC6 Sites", "administrator").contains("MC6 Tablet"));
		String body = resources("MC6 Sites", "mc6tech");
		assertTrue(body, body.contains("MC6 Desk") && !body.contains("MC6 Tablet"));
	}
}
