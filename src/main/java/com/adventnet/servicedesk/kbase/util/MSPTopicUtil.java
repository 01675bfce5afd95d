package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Knowledge-base topic groups: the topics (TopicGroupMapping) and accounts (TopicGroupAccountMapping)
 * of a group, and the solutions of a topic. Every list returned is a new one.
 */
public class MSPTopicUtil {
	private static MSPTopicUtil util = new MSPTopicUtil();

	private MSPTopicUtil() {
	}

	public static MSPTopicUtil getInstance() {
		return util;
	}

	/** The topic groups of the account, id to name. */
	public HashMap getTopicGroupsForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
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
		ArrayList<Long> solutions = new ArrayList<Long>();
		for (Object topicId : DBUtilities.getInstance().getResultVector("TopicGroupMapping",
				new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), topicGroupIds, QueryConstants.IN), "TOPICID")) {
			for (Object solution : getSolutionsForTopic((Long) topicId)) {
				if (!solutions.contains(solution)) {
					solutions.add((Long) solution);
				}
			}
		}
		return solutions;
	}

	public ArrayList getTopicsFromGroup(Long topicGroupId) throws Exception {
		return new ArrayList(DBUtilities.getInstance().getResultVector("TopicGroupMapping",
				new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL), "TOPICID"));
	}

	public ArrayList getSolutionsForTopic(Long topicId) throws Exception {
		return new ArrayList(DBUtilities.getInstance().getResultVector("Solution",
				new Criteria(Column.getColumn("Solution", "TOPICID"), topicId, QueryConstants.EQUAL), "SOLUTIONID"));
	}

	public ArrayList getAccountsForTopicGroup(Long topicGroupId) throws Exception {
		return new ArrayList(DBUtilities.getInstance().getResultVector("TopicGroupAccountMapping",
				new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL), "ACCOUNTID"));
	}
}
