package com.adventnet.servicedesk.utils;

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

	/** The code of a named error, or -1 for an unknown name. */
	public int getAdventNetErrorCode(String errorName) {
		return "ER_NO_DATA_EXISTS".equals(errorName) ? 1002 : -1;
	}
}
