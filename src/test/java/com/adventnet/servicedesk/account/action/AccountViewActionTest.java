/*
 * Checks the account view action: the account list and its popups, assigning a solution to an
 * account's super group, and assigning topic groups as one transaction. The helper id reads one
 * column by a name match, and exists checks for a row matching two column values. A failing
 * topic-group post that also lists an unknown group must leave the valid group unmapped. A later
 * valid post must map the group to account 1 and map the solution "Reset a password" to account
 * 1's super group.
 */
package com.adventnet.servicedesk.account.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.WebTestBase;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import org.junit.Test;

public class AccountViewActionTest extends WebTestBase {

	/**
	 * Returns the idColumn value of the row whose nameColumn equals name, or whatever
	 * getResultObject gives when no row matches.
	 */
	private static Object id(String table, String nameColumn, String name, String idColumn) throws Exception {
		return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL), idColumn);
	}

	/**
	 * True when at least one row matches both column equalities.
	 */
	private static boolean exists(String table, String column1, Object value1, String column2, Object value2) throws Exception {
		return !DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column1), value1, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, column2), value2, QueryConstants.EQUAL))).isEmpty();
	}

	@Test
	public void theAccountListAndItsPopupsAreShownToAccountViewers() throws Exception {
		assertTrue(get("/AccountView.do", "tech").body().contains("Sample Account"));
		// Each pair holds a mode value and a title its popup page must contain.
		String[][] popups = {{"detailsview", "Account Details"}, {"assignsolution", "Assign Solutions"}, {"newsite", "New Site"},
				{"accountcred", "Account Credentials"}, {"assignnotif", "Assign Notifications"}};
		for (String[] popup : popups) {
			assertTrue(popup[0], get("/AccountView.do?mode=" + popup[0], "administrator").body().contains(popup[1]));
		}
		// A requester is refused the account list with 403.
		assertEquals(403, get("/AccountView.do", "requester").statusCode());
	}

	@Test
	public void solutionsAreAssignedToTheAccountsSuperGroup() throws Exception {
		Object solution = id("Solution", "TITLE", "Reset a password", "SOLUTIONID");
		assertEquals("Success", post("/AccountView.do", "mode=assignSolutionsToAccount&accid=2&itemId=" + solution, "administrator").body().trim());
		// The mapping must point to the super group that MSPUserGroupUtil gives for account 2.
		assertTrue(exists("SolutionUGMapping", "SOLUTIONID", solution, "USERGROUPID", MSPUserGroupUtil.getInstance().getSuperGroup(2L)));
	}

	@Test
	public void topicGroupsAreAssignedInOneTransaction() throws Exception {
		Object group = id("KB_TopicGroup", "GROUPNAME", "Common topics", "TOPICGROUPID");
		String path = "/AccountView.do?mode=assignTopicGroupsToAccount&accid=1&itemId=" + group;
		get(path, "administrator");
		// Adding the unknown group 987654 makes the whole post fail, and the valid group in the
		// same post is not mapped either.
		assertEquals("Failure", post(path + "&itemId=987654", "", "administrator").body().trim());
		assertFalse(exists("TopicGroupAccountMapping", "TOPICGROUPID", group, "ACCOUNTID", 1L));
		assertEquals("Success", post(path, "", "administrator").body().trim());
		assertTrue(exists("TopicGroupAccountMapping", "TOPICGROUPID", group, "ACCOUNTID", 1L));
		assertTrue(exists("SolutionUGMapping", "SOLUTIONID", id("Solution", "TITLE", "Reset a password", "SOLUTIONID"), "USERGROUPID",
				MSPUserGroupUtil.getInstance().getSuperGroup(1L)));
	}
}
