package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;

import java.util.Arrays;
import java.util.List;

/**
 * MSP rules of worklogs.
 */
public class MSPWorklogUtil {
	private static final List<String> BILLING_FIELDS = Arrays.asList("Billingstatus", "Billedthrough", "Billpaid");
	private static MSPWorklogUtil util;

	private MSPWorklogUtil() {
	}

	public static synchronized MSPWorklogUtil getInstance() {
		if (util == null) {
			util = new MSPWorklogUtil();
		}
		return util;
	}

	/**
	 * Whether the user may see the column in an entry of a history: the billing fields of a
	 * worklog (billing status, billed through, paid) only show to users who may view the billing
	 * contracts, in every operation.
	 */
	public boolean hasBillingFieldsPermissionForHistoryView(String operation, String columnName) throws Exception {
		return !BILLING_FIELDS.contains(columnName) || MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract();
	}
}
