package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * What the users of the API may see across accounts.
 */
public class MSPAPIAdminUtil {
	private static MSPAPIAdminUtil util;

	private MSPAPIAdminUtil() {
	}

	public static synchronized MSPAPIAdminUtil getInstance() {
		if (util == null) {
			util = new MSPAPIAdminUtil();
		}
		return util;
	}

	/** Technicians with the SDAdmin role work with every account, so they see every account's data. */
	public boolean canUserViewAll(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
	}
}
