package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

/**
 * Billing of requests against the accounts' contracts.
 */
public class MSPBillingUtil {
	private static MSPBillingUtil util;

	protected MSPBillingUtil() {
	}

	public static synchronized MSPBillingUtil getInstance() {
		if (util == null) {
			util = new MSPBillingUtil();
		}
		return util;
	}

	/** The contracts running now (FROMDATE to TODATE, ms), id to name. */
	public Map getActiveContractNamesHash() throws Exception {
		long now = System.currentTimeMillis();
		Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "FROMDATE"), now, QueryConstants.LESS_EQUAL)
				.and(new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), now, QueryConstants.GREATER_EQUAL));
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get("MaintenanceContract", criteria),
				"MaintenanceContract", "CONTRACTID", "CONTRACTNAME");
	}
}
