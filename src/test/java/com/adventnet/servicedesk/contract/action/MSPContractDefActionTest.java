/*
 * Drives the contract pages over HTTP: adding contracts with and without an account, listing them
 * per user, and listing and searching the resources of an account's contract, narrowed to a
 * technician's sites. The helpers turn contract names into ids and create CIs on chosen sites.
 */
package com.adventnet.servicedesk.contract.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPContractDefActionTest extends WebTestBase {
	/**
	 * CONTRACTID of the MaintenanceContract row whose CONTRACTNAME equals name.
	 */
	private static Long contract(String name) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("MaintenanceContract",
				new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), name, QueryConstants.EQUAL), "CONTRACTID");
	}

	@Test
	public void contractIsAddedToTheAccountAndListedForItsUsers() throws Exception {
		String body = post("/ContractDef.do", "persistentAccountId=2&contractName=MC+Sample&fromDate=2026-01-01&toDate=2026-12-31&addButton=Add", "administrator").body();
		assertTrue(body, body.contains("The contract has been added."));
		// The first add names account 2 through persistentAccountId, this one no account.
		assertTrue(post("/ContractDef.do", "contractName=MC+Own&addButton=Add", "administrator").body().contains("The contract has been added."));
		assertEquals(2L, DBUtilities.getInstance().getResultObject("ContractAccountMapping",
				new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contract("MC Sample"), QueryConstants.EQUAL), "ACCOUNTID"));
		// A from date after the to date is refused with the failure message.
		assertTrue(post("/ContractDef.do", "contractName=MC+Bad&fromDate=2026-02-01&toDate=2026-01-01&addButton=Add", "administrator").body()
				.contains("The contract could not be added."));

		String own = get("/ContractList.do", "tech").body();
		// tech sees the account 2 contract with its account name, but not the one added without an
		// account, which administrator still sees.
		assertTrue(own, own.contains("MC Sample") && own.contains("Sample Account"));
		assertFalse(own.contains("MC Own"));
		assertTrue(get("/ContractList.do", "administrator").body().contains("MC Own"));
	}

	private static String resources(String contract, String user) throws Exception {
		return get("/ContractResources.do?persistentAccountId=2&contractID=" + contract(contract), user).body();
	}

	/**
	 * Saves a CI of type id 6 on the site; name enters the form unencoded, so callers pass + for
	 * spaces.
	 */
	private static void workstation(String name, long site) throws Exception {
		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=" + name + "&siteId=" + site, "administrator");
	}

	@Test
	public void resourcesOfTheChosenAccountAreListedAndSearched() throws Exception {
		post("/ContractDef.do", "persistentAccountId=2&contractName=MC+Cover&addButton=Add", "administrator");
		workstation("MC+Laptop", 3L);
		workstation("MC+Printer", 3L);
		workstation("MC+Lathe", 7001L);
		String body = resources("MC Cover", "administrator");
		// The test expects site 3 to belong to account 2 and site 7001 not, so the lathe is left
		// out.
		assertTrue(body, body.contains("MC Laptop") && body.contains("MC Printer") && !body.contains("MC Lathe"));
		// LAP still matches MC Laptop, so the search ignores case.
		body = get("/ContractResources.do?persistentAccountId=2&searchString=LAP&contractID=" + contract("MC Cover"), "tech").body();
		assertTrue(body, body.contains("MC Laptop") && !body.contains("MC Printer"));
	}

	@Test
	public void aTechnicianRestrictedToHisSitesSeesOnlyTheirResources() throws Exception {
		post("/ContractDef.do", "persistentAccountId=2&contractName=MC+Sites&addButton=Add", "administrator");
		Object site = TestRows.add("SDOrganization", "NAME", "MC Site").get("ORG_ID");
		TestRows.add("SiteDefinition", "SITEID", site);
		TestRows.add("AccountSiteMapping", "ACCOUNTID", 2L, "SITEID", site);
		workstation("MC+Desk", 3L);
		// The tablet goes on a new site of account 2 while the desk stays on site 3.
		workstation("MC+Tablet", (Long) site);
		TestRows.user(6100, "Technician", "mctech@msp.example", null);
		// mctech is mapped to site 3 only and given the ViewContract and ViewAssociatedSiteData
		// roles.
		TestRows.sql("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (6100, 3)", "INSERT INTO AaaUserRole (USER_ID, ROLE_ID) "
				+ "SELECT 6100, ROLE_ID FROM AaaRole WHERE NAME IN ('ViewContract', 'ViewAssociatedSiteData')");
		assertTrue(resources("MC Sites", "administrator").contains("MC Tablet"));
		String body = resources("MC Sites", "mctech");
		// Both sites belong to account 2, yet mctech sees only the desk of his own site.
		assertTrue(body, body.contains("MC Desk") && !body.contains("MC Tablet"));
	}
}
