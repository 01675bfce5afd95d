package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * MSP permissions and lookups shared by the screens.
 */
public class MSPDeskUtil {
	private static MSPDeskUtil util;

	protected MSPDeskUtil() {
	}

	public static synchronized MSPDeskUtil getInstance() {
		if (util == null) {
			util = new MSPDeskUtil();
		}
		return util;
	}

	/** Whether the current user may see the billing contracts associated with requests. */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRole("ViewContract") || sdUtil.isUserContainsRole("AddBillingContract");
	}
}
