/*
 * Renders the request list as tech and as an account manager requester and checks which columns
 * each may see.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPWorkOrderColumnTransformerTest extends WebTestBase {

	@Test
	public void requestListShowsStatusAccountAndContractAsTheUserMaySee() throws Exception {
		Long manager = RequestFixtures.requester("Ann Manager", 2L);
		RequestFixtures.insert("AaaUserRole", "USER_ID", manager, "ROLE_ID", RequestFixtures.value("AaaRole", "NAME", "SDAccountManager", "ROLE_ID"));
		// The ampersand in the title must come back escaped in the list.
		Long woId = RequestFixtures.request("Listed & held", 3L, 2L, 2, manager);
		String list = get("/WOListView.do", "tech").body();
		// Cuts out this request's row, from its id cell to the first closing tr.
		String row = list.substring(list.indexOf("<tr><td>" + woId + "</td>"));
		row = row.substring(0, row.indexOf("</tr>"));
		assertTrue(row, row.contains("Listed &amp; held</a></td><td>Ann Manager <img src=\"/images/accountmanager.gif\""));
		assertTrue(row, row.contains("<td><span class=\"status-Onhold\">On Hold</span></td><td>Sample Account</td>"));
		assertTrue(list, list.contains("<th>Contract</th>"));
		String requesterList = get("/WOListView.do", "Ann Manager").body();
		assertTrue(requesterList, requesterList.contains("Listed &amp; held"));
		// The requester sees the request but no Contract column.
		assertFalse(requesterList, requesterList.contains("<th>Contract</th>"));
	}
}
