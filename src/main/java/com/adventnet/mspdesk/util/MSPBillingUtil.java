package com.adventnet.mspdesk.util;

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
}
