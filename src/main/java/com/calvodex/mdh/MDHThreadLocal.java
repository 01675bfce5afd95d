package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The helpdesk that the current thread works in, and flags about the work in progress.
 */
public class MDHThreadLocal {
	public static final Long DEFAULT_HELPDESK = 1L;

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();
	private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = new ThreadLocal<Map<String, String>>();

	private MDHThreadLocal() {
	}

	public static Long getHelpdesk() {
		Long helpdesk = HELPDESK.get();
		return helpdesk == null ? DEFAULT_HELPDESK : helpdesk;
	}

	/** Makes the helpdesk the thread's current one; null returns to the default. */
	public static void loadHelpdeskDetails(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	public static void setAdditionalInfo(String key, String value) {
		if (ADDITIONAL_INFO.get() == null) {
			ADDITIONAL_INFO.set(new HashMap<String, String>());
		}
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void remove() {
		HELPDESK.remove();
		ADDITIONAL_INFO.remove();
	}
}
