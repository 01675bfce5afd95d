package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Queues (support groups) of the sites.
 */
public class QueueUtil {
	private static QueueUtil util = new QueueUtil();

	private QueueUtil() {
	}

	public static QueueUtil getInstance() {
		return util;
	}

	/** The QueueDefinition rows of the site and those of no site; every queue for null or -1. */
	public DataObject getAllQueuesDO(Long siteId) throws Exception {
		Criteria criteria = null;
		if (siteId != null && siteId != -1) {
			criteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL));
		}
		return DataAccessUtil.getInstance().get("QueueDefinition", criteria);
	}
}
