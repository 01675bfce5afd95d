package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * The help-desk side of ServiceDeskUtil.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {
	private static HdServiceDeskUtil util;

	protected HdServiceDeskUtil() {
	}

	public static synchronized HdServiceDeskUtil getInstance() {
		if (util == null) {
			util = new HdServiceDeskUtil();
		}
		return util;
	}

	/** The id of the request status of that name, or null. */
	public Long getStatusID(String statusName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("StatusDefinition",
				new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
	}

	/** The code of a named error, or -1 for an unknown name. */
	public int getAdventNetErrorCode(String errorName) {
		return "ER_NO_DATA_EXISTS".equals(errorName) ? 1002 : -1;
	}
}
