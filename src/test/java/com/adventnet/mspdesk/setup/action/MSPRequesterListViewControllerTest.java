/*
 * Checks which users the requester list page shows for a module and an account. The change-list
 * test adds a technician mapped to a site, then expects account 7000's requester and that
 * technician in the table. The CC test expects a blocked user of the workflow account to be left
 * out. It then reuses the session from one request so that a later request sending
 * WF_ACCOUNTID=null still lists the account kept in that session.
 */
package com.adventnet.mspdesk.setup.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPRequesterListViewControllerTest extends WebTestBase {

	@Test
	public void changeListShowsTheAccountsRequestersAndTechnicians() throws Exception {
		// A technician of the sample account's department who serves the second account's site.
		TestRows.user(7100, "Technician", "lena.serves@msp.example", 1L);
		// The site mapping is the only link the test gives this technician to the second account,
		// so listing lena.serves depends on it.
		TestRows.sql("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (7100, 7001)");
		String body = get("/RequesterList.do?fromModule=Change&userViewType=All&persistentAccountId=7000", "administrator").body();
		// The whole body is the assertion message, so a failing run prints the page that was
		// returned.
		assertTrue(body, body.contains("<td>Nora Northwind</td>") && body.contains("<td>lena.serves</td>"));
		assertFalse(body, body.contains("Rita Requester"));
	}

	@Test
	public void ccListKeepsTheWorkflowAccountAndActiveUsers() throws Exception {
		TestRows.user(7101, "Requester", "blocked.nora@northwind.example", 7000L);
		// The user is created as an ordinary requester and only then blocked by a direct update,
		// so the list must drop it by STATUS and not by role or account.
		TestRows.sql("UPDATE SDUser SET STATUS = 'BLOCKED' WHERE USERID = 7101");
		String body = get("/RequesterList.do?fromModule=WorkOrder_EMailCC&WF_ACCOUNTID=7000", "administrator").body();
		assertTrue(body, body.contains("Nora Northwind"));
		assertFalse(body, body.contains("Rita Requester") || body.contains("blocked.nora"));
		// intermediate editing keeps the session's workflow account when the page sends "null"
		String cookie = get("/RequesterList.do?fromModule=Intermediate_Editing&WF_ACCOUNTID=7000", "administrator").headers().firstValue("Set-Cookie").get();
		// The regex keeps the cookie value up to the first semicolon, for example "JSESSIONID=abc;
		// Path=/" gives "abc". Passing it as a ;jsessionid path parameter makes this second
		// request run in the session the first one opened.
		body = get("/RequesterList.do;jsessionid=" + cookie.replaceAll("JSESSIONID=([^;]*).*", "$1") + "?fromModule=Intermediate_Editing&WF_ACCOUNTID=null", "administrator").body();
		assertTrue(body, body.contains("Nora Northwind") && !body.contains("Rita Requester"));
	}
}
