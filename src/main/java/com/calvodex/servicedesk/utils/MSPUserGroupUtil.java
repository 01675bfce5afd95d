package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;

/**
 * User groups of the accounts. Each account has a super group (all of its users), which sees the
 * solutions mapped to it in SolutionUGMapping.
 */
public class MSPUserGroupUtil {
	private static MSPUserGroupUtil util = new MSPUserGroupUtil();

	private MSPUserGroupUtil() {
	}

	public static MSPUserGroupUtil getInstance() {
		return util;
	}

	/** The account's super group, made (named after the account) when it has none yet. */
	public Long getSuperGroup(Long accountId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("UserGroupDefinition", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserGroupDefinition", "ISSUPERGROUP"), Boolean.TRUE, QueryConstants.EQUAL));
		Long groupId = (Long) DBUtilities.getInstance().getResultObject("UserGroupDefinition", criteria, "GROUPID");
		if (groupId == null) {
			DataObject group = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("UserGroupDefinition");
			row.set("GROUPNAME", AccountUtil.getInstance().getAccountName(accountId));
			row.set("ACCOUNTID", accountId);
			row.set("ISSUPERGROUP", Boolean.TRUE);
			group.addRow(row);
			ResourcesUtil.getInstance().add(group);
			groupId = (Long) row.get("GROUPID");
		}
		return groupId;
	}

	/** Maps the solutions to the super group of each account, where not mapped yet. */
	public void updateSolutionUGS(List accountIds, List<Long> solutionIds) throws Exception {
		DataObject mappings = DataAccessUtil.getInstance().constructDataObject();
		for (Object accountId : accountIds) {
			Long groupId = getSuperGroup(Long.valueOf(accountId.toString()));
			List mapped = DBUtilities.getInstance().getResultVector("SolutionUGMapping",
					new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), groupId, QueryConstants.EQUAL), "SOLUTIONID");
			for (Long solutionId : solutionIds) {
				if (!mapped.contains(solutionId)) {
					Row row = new Row("SolutionUGMapping");
					row.set("SOLUTIONID", solutionId);
					row.set("USERGROUPID", groupId);
					mappings.addRow(row);
					mapped.add(solutionId);
				}
			}
		}
		ResourcesUtil.getInstance().add(mappings);
	}
}
