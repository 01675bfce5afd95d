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
}
