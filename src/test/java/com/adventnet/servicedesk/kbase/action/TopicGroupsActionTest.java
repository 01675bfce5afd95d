/*
 * Tests the topic group page over HTTP: listing, adding, updating, editing and deleting groups,
 * the account and topic mappings, and how each solution of a mapped topic is published to the
 * accounts through user groups. save posts the add form with a chosen button and user, add is its
 * administrator shortcut, and results are read back by direct SQL, SystemLog included.
 */
package com.adventnet.servicedesk.kbase.action;

import static com.adventnet.servicedesk.kbase.KbaseData.*;
import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TopicGroupsActionTest extends WebTestBase {
	private static final String PATH = "/TopicGroups.do";
	/** The accounts a solution is published to (through their super groups). */
	private static final String PUBLISHED = "SELECT LISTAGG(ACCOUNTID, ',') WITHIN GROUP (ORDER BY ACCOUNTID) FROM SolutionUGMapping m "
			+ "JOIN UserGroup g ON m.USERGROUPID = g.USERGROUPID WHERE m.SOLUTIONID = ?";

	/**
	 * The name is URL-encoded, but more is appended raw, so callers encode their own values, such
	 * as %23 for #.
	 */
	private static HttpResponse<String> save(String user, String button, String name, String more) throws Exception {
		return post(PATH, "submitAction=addTopicGroup&" + button + "=Save&description=d&topicGroupName="
				+ URLEncoder.encode(name, StandardCharsets.UTF_8) + more, user);
	}

	private static HttpResponse<String> add(String name, String more) throws Exception {
		return save("administrator", "addTopicGroupButton", name, more);
	}

	/**
	 * TOPICGROUPID of the group with exactly that name, or null when none.
	 */
	private static Object groupId(String name) throws Exception {
		return value("SELECT TOPICGROUPID FROM KB_TopicGroup WHERE GROUPNAME = ?", name);
	}

	@Test
	public void listShowsTheTopicGroups() throws Exception {
		String page = get(PATH, "administrator").body();
		assertTrue(page, page.contains("Solutions: Topic groups") && page.contains("Default group"));
	}

	@Test
	public void addMapsTopicsAndAccountsAndPublishesTheSolutions() throws Exception {
		long[] acc = account("TG add");
		long[] topic = topicWithSolution("TG add");
		sql("INSERT INTO TopicGroupAccountMapping (TOPICGROUPID, ACCOUNTID) VALUES (8000, ?)", acc[0]);
		String name = unique("TG add");
		// The name is padded with spaces yet found trimmed, and the account arrives as %23----%23
		// followed by its id.
		HttpResponse<String> response = add(" " + name + " ", "&selectedAccounts=%23----%23" + acc[0] + "&topicsForGroup=" + topic[0]);
		assertTrue(response.body(), response.body().contains(name));
		Object group = groupId(name);
		assertNotNull(value("SELECT 1 FROM TopicGroupAccountMapping WHERE TOPICGROUPID = ? AND ACCOUNTID = ?", group, acc[0]));
		assertNotNull(value("SELECT 1 FROM TopicGroupMapping WHERE TOPICGROUPID = ? AND TOPICID = ?", group, topic[0]));
		// The account's mapping to group 8000 is gone after the add: it moved to the new group.
		assertNull(value("SELECT 1 FROM TopicGroupAccountMapping WHERE TOPICGROUPID = 8000 AND ACCOUNTID = ?", acc[0]));
		// The topic's solution is published to exactly that account.
		assertEquals(String.valueOf(acc[0]), value(PUBLISHED, topic[1]));
		assertNotNull(value("SELECT 1 FROM SystemLog WHERE MESSAGE = ? AND OPERATION = 1", "Added new topicgroup name:" + name));
	}

	@Test
	public void updateReplacesTheRemovedTopicsAndAccounts() throws Exception {
		long[] acc1 = account("TG update");
		long[] acc2 = account("TG update");
		long[] topic1 = topicWithSolution("TG update");
		long[] topic2 = topicWithSolution("TG update");
		String name = unique("TG update");
		add(name, "&selectedAccounts=" + acc1[0] + "&topicsForGroup=" + topic1[0]);
		Object group = groupId(name);
		String renamed = unique("TG renamed");
		// The update keeps the group id under a new name and replaces topic1 and acc1 with topic2
		// and acc2.
		assertEquals(200, save("administrator", "updateTopicGroupButton", renamed, "&topicGroupId=" + group + "&selectedAccounts=" + acc2[0]
				+ "&topicsForGroup=" + topic2[0]).statusCode());
		assertEquals(group, groupId(renamed));
		assertEquals(String.valueOf(topic2[0]), value("SELECT LISTAGG(TOPICID, ',') FROM TopicGroupMapping WHERE TOPICGROUPID = ?", group));
		assertEquals(String.valueOf(acc2[0]), value("SELECT LISTAGG(ACCOUNTID, ',') FROM TopicGroupAccountMapping WHERE TOPICGROUPID = ?", group));
		// With no mapping rows LISTAGG yields one NULL, which value returns as null.
		assertNull(value(PUBLISHED, topic1[1]));
		assertEquals(String.valueOf(acc2[0]), value(PUBLISHED, topic2[1]));
		assertNotNull(value("SELECT 1 FROM SystemLog WHERE MESSAGE = ? AND OPERATION = 2", "Updated the topicgroup name:" + renamed));
	}

	@Test
	public void editShowsTheGroupWithItsTopics() throws Exception {
		long[] topic = topicWithSolution("TG edit");
		String name = unique("TG edit");
		add(name, "&topicsForGroup=" + topic[0]);
		Object group = groupId(name);
		String page = get(PATH + "?submitAction=editTopicGroup&tGroupId=" + group, "administrator").body();
		// The edit page pre-fills the id and name and checks the group's topic.
		assertTrue(page, page.contains("name=\"topicGroupId\" value=\"" + group + "\"") && page.contains("value=\"" + name + "\"")
				&& page.contains("value=\"" + topic[0] + "\" checked"));
		// An id with no group gives 500.
		assertEquals(500, get(PATH + "?submitAction=editTopicGroup&tGroupId=-5", "administrator").statusCode());
	}

	@Test
	public void deleteRemovesTheGroupAndUnpublishesItsSolutions() throws Exception {
		long[] acc = account("TG delete");
		long[] topic = topicWithSolution("TG delete");
		String name = unique("TG delete");
		add(name, "&selectedAccounts=" + acc[0] + "&topicsForGroup=" + topic[0]);
		Object group = groupId(name);
		// A GET delete is refused with 403; only the POST below deletes.
		assertEquals(403, get(PATH + "?submitAction=deleteTopicGroup&tGroupId=" + group, "administrator").statusCode());
		assertEquals("Success", post(PATH, "submitAction=deleteTopicGroup&tGroupId=" + group, "administrator").body().trim());
		assertNull(groupId(name));
		assertNull(value("SELECT 1 FROM TopicGroupAccountMapping WHERE TOPICGROUPID = ?", group));
		assertNull(value(PUBLISHED, topic[1]));
		assertNotNull(value("SELECT 1 FROM SystemLog WHERE MESSAGE = ?", "Deleted the topicgroup-Topicgroup ID:" + group));
		assertEquals("Success", post(PATH, "submitAction=deleteTopicGroup&tGroupId=8000", "administrator").body().trim());
		// Deleting group 8000 reports Success, yet Default group still exists; a non-numeric id
		// reports Failed.
		assertNotNull(groupId("Default group"));
		assertEquals("Failed", post(PATH, "submitAction=deleteTopicGroup&tGroupId=x", "administrator").body().trim());
	}

	@Test
	public void refusedWhenTopicGroupsAreOffOrTheUserMayNotModifySolutions() throws Exception {
		String name = unique("TG refused");
		String viewer = unique("kbviewer").replace(' ', '-');
		user(viewer, "Technician", null, "ViewSolutions");
		// A technician with only ViewSolutions gets an empty body.
		assertEquals("", save(viewer, "addTopicGroupButton", name, "").body());
		ServiceDeskUtil.addOrUpdateGlobalConfig("SOLUTION", "TOPICGROUP", "false");
		try {
			// With TOPICGROUP false even administrator gets an empty body; finally turns it back
			// on for the other tests.
			assertEquals("", add(name, "").body());
		} finally {
			ServiceDeskUtil.addOrUpdateGlobalConfig("SOLUTION", "TOPICGROUP", "true");
		}
		assertNull(groupId(name));
	}

	@Test
	public void failedAddLeavesNothingBehind() throws Exception {
		long[] acc = account("TG rollback");
		sql("INSERT INTO TopicGroupAccountMapping (TOPICGROUPID, ACCOUNTID) VALUES (8000, ?)", acc[0]);
		String name = unique("TG rollback");
		// Topic id -7 makes the add fail with 500.
		assertEquals(500, add(name, "&selectedAccounts=" + acc[0] + "&topicsForGroup=-7").statusCode());
		assertNull(groupId(name));
		// The failed add undid everything: no group, the account still mapped to 8000, and no
		// UserGroup for the account.
		assertNotNull(value("SELECT 1 FROM TopicGroupAccountMapping WHERE TOPICGROUPID = 8000 AND ACCOUNTID = ?", acc[0]));
		assertNull(value("SELECT 1 FROM UserGroup WHERE ACCOUNTID = ?", acc[0]));
	}
}
