package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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

	/** Whether the current user may see the charges (technician and total) of worklogs: admins and billing managers. */
	public boolean isAllowedToViewTotalCost() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole("AddBillingContract");
	}
}
