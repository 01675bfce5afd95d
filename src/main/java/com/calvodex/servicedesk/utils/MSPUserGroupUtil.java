/*
 * Finds or creates the super user group of each account and maps solutions to those groups.
 * getSuperGroup looks up the account's UserGroup row with the super group flag set, and adds one
 * named after the account when it finds none. updateSolutionUGS calls it once per account and
 * gathers only the solution-to-group pairs that SolutionUGMapping does not hold yet, then writes
 * them all in a single add.
 */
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
 * The user groups of the accounts. Every account has one super group, holding all its users, to
 * which its solutions are published.
 */
public class MSPUserGroupUtil {
	private static MSPUserGroupUtil util;

	private MSPUserGroupUtil() {
	}

	/**
	 * The check and the assignment run under the class lock, so two threads that both see null
	 * cannot build two instances.
	 */
	public static synchronized MSPUserGroupUtil getInstance() {
		if (util == null) {
			util = new MSPUserGroupUtil();
		}
		return util;
	}

	/** The account's super group, made when the account has none yet. */
	public Long getSuperGroup(Long accountId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("UserGroup", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserGroup", "ISSUPERGROUP"), Boolean.TRUE, QueryConstants.EQUAL));
		// getRow gives null when no super group matches the account, which takes the branch that
		// creates one.
		Row group = DataAccessUtil.getInstance().get("UserGroup", criteria).getRow("UserGroup");
		if (group == null) {
			DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();
			group = new Row("UserGroup");
			group.set("GROUPNAME", AccountUtil.getInstance().getAccountName(accountId));
			group.set("ACCOUNTID", accountId);
			group.set("ISSUPERGROUP", Boolean.TRUE);
			groupDO.addRow(group);
			ResourcesUtil.getInstance().add(groupDO);
		}
		// The id is read from the row that was found, or from the row that was just added.
		return (Long) group.get("USERGROUPID");
	}

	/** Maps the solutions to the super group of each account, where not mapped yet. */
	public void updateSolutionUGS(List accountIds, List<Long> solutionIds) throws Exception {
		DataObject mappings = DataAccessUtil.getInstance().constructDataObject();
		for (Object accountId : accountIds) {
			// The list is untyped, so the id goes through toString and Long.valueOf; a Long, an
			// Integer or a numeric String all give the same Long.
			Long groupId = getSuperGroup(Long.valueOf(accountId.toString()));
			List mapped = DBUtilities.getInstance().getResultVector("SolutionUGMapping",
					new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), groupId, QueryConstants.EQUAL), "SOLUTIONID");
			for (Long solutionId : solutionIds) {
				if (!mapped.contains(solutionId)) {
					Row row = new Row("SolutionUGMapping");
					row.set("SOLUTIONID", solutionId);
					row.set("USERGROUPID", groupId);
					mappings.addRow(row);
					// Recording the id here stops repeated ids in solutionIds from adding a second
					// row for the same group. For example, solutionIds [5, 5, 7] with 7 already
					// mapped gives a single row, (5, group).
					mapped.add(solutionId);
				}
			}
		}
		// The mappings are written only after the loop. If an account fails midway, none of the
		// mappings are written, but any super groups made for earlier accounts are already stored.
		ResourcesUtil.getInstance().add(mappings);
	}
}
