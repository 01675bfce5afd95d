package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP context of the current request, filled by the front controller. Keys: "1" the current
 * account id as a String ("0" for no single account), "14" whether the user views all accounts
 * (Boolean), "15" the HttpServletRequest. A thread with no context reads an empty map.
 */
public class MSPThreadLocal {
	private static final ThreadLocal<HashMap> RESOURCES = new ThreadLocal<HashMap>();

	private MSPThreadLocal() {
	}

	public static HashMap get() {
		HashMap map = RESOURCES.get();
		return map == null ? new HashMap() : map;
	}

	public static void set(HashMap map) {
		RESOURCES.set(map);
	}

	/** The current account id, 0 when there is none. */
	public static Long getAccountId() {
		Object accountId = get().get("1");
		return accountId == null ? 0L : Long.valueOf(accountId.toString());
	}
}
