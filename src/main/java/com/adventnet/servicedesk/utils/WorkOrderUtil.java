package com.adventnet.servicedesk.utils;

/**
 * Requests (work orders): access checks and history.
 */
public class WorkOrderUtil {
	private static WorkOrderUtil util;

	protected WorkOrderUtil() {
	}

	public static synchronized WorkOrderUtil getInstance() {
		if (util == null) {
			util = new WorkOrderUtil();
		}
		return util;
	}
}
