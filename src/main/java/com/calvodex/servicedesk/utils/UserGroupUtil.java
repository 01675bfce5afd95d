package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the user groups that see an item in step with its mappings.
 */
public class UserGroupUtil {
	private static UserGroupUtil util;

	private UserGroupUtil() {
	}

	public static synchronized UserGroupUtil getInstance() {
		if (util == null) {
			util = new UserGroupUtil();
		}
		return util;
	}

	/**
	 * Publishes the solution (module "Solution") anew: to the super groups of the accounts of every
	 * topic group that holds its topic (SolutionUGMapping). The old data, if given, is not needed.
	 */
	public void handleUserGroups(DataObject newDO, DataObject oldDO, String mode, String module) throws Exception {
		Row solution = newDO.getRow("Solution");
		if (solution == null) {
			return;
		}
		Long solutionId = (Long) solution.get("SOLUTIONID");
		Object[] topicGroups = DBUtilities.getInstance().getResultVector("TopicGroupMapping",
				new Criteria(Column.getColumn("TopicGroupMapping", "TOPICID"), solution.get("TOPICID"), QueryConstants.EQUAL), "TOPICGROUPID").toArray();
		Set<Long> groups = new LinkedHashSet<Long>();
		for (Object accountId : DBUtilities.getInstance().getResultVector("TopicGroupAccountMapping",
				new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), topicGroups, QueryConstants.IN), "ACCOUNTID")) {
			groups.add(MSPUserGroupUtil.getInstance().getSuperGroup((Long) accountId));
		}
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
		DataObject mappings = ResourcesUtil.getInstance().constructDataObject();
		for (Long groupId : groups) {
			Row mapping = new Row("SolutionUGMapping");
			mapping.set("SOLUTIONID", solutionId);
			mapping.set("USERGROUPID", groupId);
			mappings.addRow(mapping);
		}
		ResourcesUtil.getInstance().add(mappings);
	}
}
