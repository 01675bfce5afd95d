package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * MSP user administration: blocking requesters.
 */
public class MSPUserAdminUtil extends UserAdminUtil {
	private static MSPUserAdminUtil util;

	protected MSPUserAdminUtil() {
	}

	public static synchronized MSPUserAdminUtil getInstance() {
		if (util == null) {
			util = new MSPUserAdminUtil();
		}
		return util;
	}

	/** Blocks the users of the table (SDUser): they can no longer raise or be given requests. */
	public void blockUserDetails(Long[] userIds, String tableName) throws Exception {
		setStatus(userIds, tableName, "BLOCKED");
	}

	public void unBlockRequesters(Long[] userIds) throws Exception {
		setStatus(userIds, "SDUser", "ACTIVE");
	}

	private void setStatus(Long[] userIds, String tableName, String status) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl(tableName);
		query.setCriteria(new Criteria(Column.getColumn(tableName, "USERID"), userIds, QueryConstants.IN));
		query.setUpdateColumn("STATUS", status);
		ResourcesUtil.getInstance().update(query);
	}

	/** The user's name, marked with the account-manager icon when he holds SDAccountManager. */
	public String getAccMgrNameWithIcon(String name, Long userId) throws Exception {
		if (userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)) {
			return name + " <img src=\"/images/accountmanager.gif\" class=\"accmgr-icon\" title=\"Account Manager\" alt=\"Account Manager\"/>";
		}
		return name;
	}
}
