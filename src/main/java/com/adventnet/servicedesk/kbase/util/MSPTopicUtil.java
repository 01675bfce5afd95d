/*
 * Reads knowledge-base topic groups, the topics mapped to them, the solutions filed under topics
 * and the accounts a group is mapped to. Single values and single columns come from DBUtilities'
 * result helpers, while id-to-name maps come from the private names method, which runs a sorted
 * select through DataAccessUtil. getSolutionsForTopicGroup resolves a group's topics first and
 * then calls getSolutionsForTopic once per topic. Only the lookup by group name and the group list
 * filter by the helpdesk that MDHThreadLocal holds for the calling thread.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Solution topics and the topic groups that bundle them for accounts.
 */
public class MSPTopicUtil {
	/**
	 * Created lazily on the first getInstance call and then shared by every caller; getInstance is
	 * synchronized so concurrent first calls still build only one instance.
	 */
	private static MSPTopicUtil util;

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private MSPTopicUtil() {
	}

	public static synchronized MSPTopicUtil getInstance() {
		if (util == null) {
			util = new MSPTopicUtil();
		}
		return util;
	}

	/** The name of the topic group, or null for an unknown id. */
	public String getTopicGroupNameForId(Long topicGroupId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("KB_TopicGroup",
				new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL), "GROUPNAME");
	}

	/** The topic group of that name in the current helpdesk, or null. */
	public Long getTopicGroupIdForName(String groupName) throws Exception {
		// Group names are matched together with the current thread's helpdesk, so a group of the
		// same name in another helpdesk is never returned.
		return (Long) DBUtilities.getInstance().getResultObject("KB_TopicGroup",
				new Criteria(Column.getColumn("KB_TopicGroup", "GROUPNAME"), groupName, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("KB_TopicGroup", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)),
				"TOPICGROUPID");
	}

	/** A new list of the solutions filed under the topic. */
	public ArrayList<Long> getSolutionsForTopic(Long topicId) throws Exception {
		// No sort column is given, so the list keeps whatever order the query yields.
		return new ArrayList<Long>(DBUtilities.getInstance().getResultVector("Solution",
				new Criteria(Column.getColumn("Solution", "TOPICID"), topicId, QueryConstants.EQUAL), "SOLUTIONID"));
	}

	/** A new list of the topics of the topic group. */
	public ArrayList<Long> getTopicsFromGroup(Long topicGroupId) throws Exception {
		return new ArrayList<Long>(DBUtilities.getInstance().getResultVector("TopicGroupMapping",
				new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL), "TOPICID"));
	}

	/** The topic groups of the current helpdesk, id to name, ordered by name. */
	public LinkedHashMap<Long, String> getTopicGroups() throws Exception {
		// Passes the helpdesk filter to names, which adds the sort by GROUPNAME.
		return names("KB_TopicGroup", "TOPICGROUPID", "GROUPNAME",
				new Criteria(Column.getColumn("KB_TopicGroup", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
	}

	/** Every topic, id to name, ordered by name. */
	public LinkedHashMap<Long, String> getTopics() throws Exception {
		// No criteria are passed, so no helpdesk filter is added for topics.
		return names("SolutionTopic", "TOPICID", "TOPICNAME", null);
	}

	/**
	 * Selects every column of the table, sorts ascending by nameColumn and maps idColumn to
	 * nameColumn for each row. Two rows with the same name are both kept, in the order the
	 * database returns them.
	 */
	private static LinkedHashMap<Long, String> names(String table, String idColumn, String nameColumn, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(table, nameColumn), true));
		// A LinkedHashMap keeps insertion order, which is the sorted order of the rows; a plain
		// HashMap would lose the name ordering the callers rely on.
		LinkedHashMap<Long, String> names = new LinkedHashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows(table); rows.hasNext();) {
			Row row = (Row) rows.next();
			names.put((Long) row.get(idColumn), (String) row.get(nameColumn));
		}
		return names;
	}

	/**
	 * Returns the groups mapped to the account as an id-to-name HashMap, so the order is
	 * undefined. If a group is mapped to the account twice, it appears once because the id is the
	 * key.
	 */
	public HashMap getTopicGroupsForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
		// The inner join keeps only groups that have a mapping row, and the account filter is
		// applied to the joined mapping table.
		query.addJoin(new Join("KB_TopicGroup", "TopicGroupAccountMapping", new String[] {"TOPICGROUPID"}, new String[] {"TOPICGROUPID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("KB_TopicGroup", "*"));
		query.setCriteria(new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		HashMap<Long, String> groups = new HashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("KB_TopicGroup"); rows.hasNext();) {
			Row row = (Row) rows.next();
			groups.put((Long) row.get("TOPICGROUPID"), (String) row.get("GROUPNAME"));
		}
		return groups;
	}

	/** The solutions of the topics of the groups, each once. */
	public ArrayList getSolutionsForTopicGroup(Object[] topicGroupIds) throws Exception {
		// Collects solutions in first-seen order without duplicates. For example, if the groups
		// hold topics 5 and 7, topic 5 has solutions [10, 11] and topic 7 has [11, 12], the result
		// is [10, 11, 12].
		ArrayList<Long> solutions = new ArrayList<Long>();
		// A single IN query returns the topics of all the given groups, and each topic then costs
		// one more query for its solutions.
		for (Object topicId : DBUtilities.getInstance().getResultVector("TopicGroupMapping",
				new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), topicGroupIds, QueryConstants.IN), "TOPICID")) {
			for (Object solution : getSolutionsForTopic((Long) topicId)) {
				// contains scans the list, so a solution that is shared by several topics keeps
				// the position of its first occurrence.
				if (!solutions.contains(solution)) {
					solutions.add((Long) solution);
				}
			}
		}
		return solutions;
	}

	public ArrayList getAccountsForTopicGroup(Long topicGroupId) throws Exception {
		// Returns a raw list of the ACCOUNTID values mapped to the group, in query order.
		return new ArrayList(DBUtilities.getInstance().getResultVector("TopicGroupAccountMapping",
				new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL), "ACCOUNTID"));
	}
}
