package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.util.Vector;

/**
 * Users: looked up by e-mail address, and their kind.
 */
public class UserAdminUtil {
	private static UserAdminUtil util;

	protected UserAdminUtil() {
	}

	public static synchronized UserAdminUtil getInstance() {
		if (util == null) {
			util = new UserAdminUtil();
		}
		return util;
	}

	/** The user of the e-mail address (case-insensitive), or null. */
	public Long getUserId(String emailId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("SDUser",
				new Criteria(Column.getColumn("SDUser", "EMAILID"), emailId, QueryConstants.EQUAL, false)).getRow("SDUser");
		return row == null ? null : (Long) row.get("USERID");
	}

	/** The user of the e-mail address who belongs to the account, or null. */
	public Long getUserId(String emailId, Long accountId) throws Exception {
		Iterator rows = DataAccessUtil.getInstance().get("SDUser",
				new Criteria(Column.getColumn("SDUser", "EMAILID"), emailId, QueryConstants.EQUAL, false)).getRows("SDUser");
		while (rows.hasNext()) {
			Long userId = (Long) ((Row) rows.next()).get("USERID");
			if (AccountUtil.getInstance().getUserAccounts(userId).contains(accountId)) {
				return userId;
			}
		}
		return null;
	}

	public boolean isRequester(Long userId) throws Exception {
		return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}

	/** Manager role of a requester who views the requests of the whole account. */
	public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;

	/** The sites the technician serves; the one entry "null" when they serve no particular site (a default technician). */
	public Object[] getUserSiteIDs(Long userId) throws Exception {
		Vector sites = DBUtilities.getInstance().getResultVector("UserSiteMapping",
				new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL), "SITEID");
		if (sites.isEmpty()) {
			sites.add("null");
		}
		return sites.toArray();
	}
}
