/*
 * Tests the user search page: blocking and unblocking the requesters listed in delUserList, and
 * keeping the results to the account named by persistentAccountId.
 */
package com.adventnet.servicedesk.helpdesk;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPSearchUserActionTest extends WebTestBase {

	@Test
	public void selectedRequestersAreBlockedAndUnblocked() throws Exception {
		long[] account = account("Block Account");
		long[] ann = requester("blockann", account[0], account[1]);
		long[] bob = requester("blockbob", account[0], account[1]);
		// Both requesters go as repeated delUserList values using the second id from requester,
		// while STATUS is read by the first.
		String page = post("/SearchUser.do", "blockButton=Block&delUserList=" + ann[1] + "&delUserList=" + bob[1], "administrator").body();
		assertTrue(page, page.contains("The selected requesters have been blocked.") && page.contains("blockann") && page.contains("blockbob"));
		assertEquals("BLOCKED", value("SDUser", "STATUS", "USERID", ann[0]));
		assertEquals("BLOCKED", value("SDUser", "STATUS", "USERID", bob[0]));
		post("/SearchUser.do", "unblockButton=Unblock&delUserList=" + bob[1], "administrator");
		assertEquals("ACTIVE", value("SDUser", "STATUS", "USERID", bob[0]));
	}

	@Test
	public void searchKeepsToTheCurrentAccount() throws Exception {
		long[] account = account("Scope Account");
		requester("scopein", account[0], account[1]);
		assertTrue(get("/SearchUser.do", "administrator").body().contains("Rita Requester"));
		// Without persistentAccountId the page lists Rita Requester; with the new account's id it
		// lists only that account's requesters.
		String page = get("/SearchUser.do?persistentAccountId=" + account[0], "administrator").body();
		assertTrue(page, page.contains("scopein") && !page.contains("Rita Requester"));
	}
}
