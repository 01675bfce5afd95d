/*
 * Checks the CI details page for requester and account CIs and who may open it. For a requester CI
 * with manager role 3, the page forwards to the requester task and shows "Account Requests". With
 * msp=true and tab=Admin it forwards to msprequester instead. The account tab shows the account
 * and the CIs related to it, including the seeded account 7000. The refusal test expects 403 for a
 * technician on account 1, on another account's CI and on accAdd, and for a requester on the
 * account tab.
 */
package com.adventnet.servicedesk.cmdb.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPViewCIDetailsActionTest extends WebTestBase {

	@Test
	public void ciDetailsOpenTheTypesTabRewrittenForTheMSPAdmin() throws Exception {
		long[] account = account("Details Account");
		// In requester(...), index 0 serves as the user id for SDUser and index 1 as the user's CI
		// id.
		long[] user = requester("details", account[0], account[1]);
		UpdateQueryImpl role = new UpdateQueryImpl("SDUser");
		role.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), user[0], QueryConstants.EQUAL));
		// Manager role 3 must appear on the page as "Account Requests".
		role.setUpdateColumn("MANAGERROLE", 3);
		ResourcesUtil.getInstance().update(role);
		String page = get("/ViewCIDetails.do?ciId=" + user[1], "administrator").body();
		assertTrue(page, page.contains("forwardTo=requester task=requester"));
		assertTrue(page, page.contains("Manager role: Account Requests"));
		page = get("/ViewCIDetails.do?msp=true&tab=Admin&ciId=" + user[1], "administrator").body();
		assertTrue(page, page.contains("forwardTo=msprequester task=msprequester"));
	}

	@Test
	public void accountTabShowsTheAccountWithItsRelationships() throws Exception {
		long[] account = account("Tab Account");
		long server = ci("Tab Server", 6, account[1]);
		// The relationship links the account's CI to the server, so the server must appear on the
		// account tab.
		insert("CIRelationships", "CIID", account[2], "CIID2", server, "RELATIONSHIPTEXT", "Hosts");
		String page = get("/ViewCIDetails.do?fromAccTab=true&accountID=" + account[0], "administrator").body();
		assertTrue(page, page.contains("Account: Tab Account"));
		assertTrue(page, page.contains("Tab Server"));
	}

	@Test
	public void theSeededSecondAccountShowsItsAccountTab() throws Exception {
		String page = get("/ViewCIDetails.do?fromAccTab=true&accountID=7000", "administrator").body();
		assertTrue(page, page.contains("Account: Northwind Traders"));
	}

	@Test
	public void refusals() throws Exception {
		assertEquals(403, get("/ViewCIDetails.do?accountID=1", "tech").statusCode());
		// The technician may open account 2 but gets 403 for account 1.
		assertEquals(200, get("/ViewCIDetails.do?accountID=2", "tech").statusCode());
		long[] other = account("Other Account");
		assertEquals(403, get("/ViewCIDetails.do?ciId=" + ci("Other Server", 6, other[1]), "tech").statusCode());
		// accAdd on the account tab is refused to the technician and allowed to the administrator.
		assertEquals(403, get("/ViewCIDetails.do?fromAccTab=true&mode=accAdd", "tech").statusCode());
		assertEquals(200, get("/ViewCIDetails.do?fromAccTab=true&mode=accAdd", "administrator").statusCode());
		assertEquals(403, get("/ViewCIDetails.do?fromAccTab=true&accountID=2", "requester").statusCode());
	}
}
