package com.adventnet.servicedesk.account.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import org.junit.Test;

public class AccountViewActionTest extends WebTestBase {

	/** A new topic group with one topic holding one solution; returns {group id, solution id}. */
	private static Long[] topicGroupWithSolution(String name) throws Exception {
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		Row topic = new Row("TopicDefinition");
		topic.set("TOPICNAME", name);
		Row solution = new Row("Solution");
		solution.set("TITLE", name);
		solution.set("TOPICID", topic.get("TOPICID"));
		Row group = new Row("KB_TopicGroup");
		group.set("GROUPNAME", name);
		Row mapping = new Row("TopicGroupMapping");
		mapping.set("TOPICGROUPID", group.get("TOPICGROUPID"));
		mapping.set("TOPICID", topic.get("TOPICID"));
		for (Row row : new Row[] {topic, solution, group, mapping}) {
			rows.addRow(row);
		}
		ResourcesUtil.getInstance().add(rows);
		return new Long[] {(Long) group.get("TOPICGROUPID"), (Long) solution.get("SOLUTIONID")};
	}

	private static boolean exists(String table, String column1, Object value1, String column2, Object value2) throws Exception {
		return !DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column1), value1, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, column2), value2, QueryConstants.EQUAL))).isEmpty();
	}

	@Test
	public void theAccountListAndItsPopupsAreShownToAccountViewers() throws Exception {
		assertTrue(get("/AccountView.do", "tech").body().contains("Sample Account"));
		String[][] popups = {{"detailsview", "Account Details"}, {"assignsolution", "Assign Solutions"}, {"newsite", "New Site"},
				{"accountcred", "Account Credentials"}, {"assignnotif", "Assign Notifications"}};
		for (String[] popup : popups) {
			assertTrue(popup[0], get("/AccountView.do?mode=" + popup[0], "administrator").body().contains(popup[1]));
		}
		assertEquals(403, get("/AccountView.do", "requester").statusCode());
	}

	@Test
	public void solutionsAreAssignedToTheAccountsSuperGroup() throws Exception {
		Long solution = topicGroupWithSolution("Printers 3")[1];
		assertEquals("Success", post("/AccountView.do", "mode=assignSolutionsToAccount&accid=2&itemId=" + solution, "administrator").body().trim());
		assertTrue(exists("SolutionUGMapping", "SOLUTIONID", solution, "USERGROUPID", MSPUserGroupUtil.getInstance().getSuperGroup(2L)));
	}

	@Test
	public void topicGroupsAreAssignedInOneTransaction() throws Exception {
		Long[] first = topicGroupWithSolution("Mail 3");
		assertEquals("Success", post("/AccountView.do", "mode=assignTopicGroupsToAccount&accid=2&itemId=" + first[0], "administrator").body().trim());
		assertTrue(exists("TopicGroupAccountMapping", "TOPICGROUPID", first[0], "ACCOUNTID", 2L));
		assertTrue(exists("SolutionUGMapping", "SOLUTIONID", first[1], "USERGROUPID", MSPUserGroupUtil.getInstance().getSuperGroup(2L)));

		Long[] second = topicGroupWithSolution("Network 3");
		String answer = post("/AccountView.do", "mode=assignTopicGroupsToAccount&accid=2&itemId=" + second[0] + "&itemId=987654", "administrator").body();
		assertEquals("Failure", answer.trim());
		assertFalse(exists("TopicGroupAccountMapping", "TOPICGROUPID", second[0], "ACCOUNTID", 2L));
	}
}
