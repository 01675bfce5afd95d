package com.calvodex.mdh;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The helpdesks of the installation. This edition runs one, the default helpdesk.
 */
public class MDHSettings {
	private static MDHSettings settings = new MDHSettings();

	protected MDHSettings() {
	}

	public static MDHSettings getInstance() {
		return settings;
	}

	public Long getDefaultHelpdeskId() {
		return MDHThreadLocal.DEFAULT_HELPDESK;
	}

	/** Helpdesk id to name. */
	public Map getHelpdeskDetails() {
		Map<Long, String> helpdesks = new LinkedHashMap<Long, String>();
		helpdesks.put(getDefaultHelpdeskId(), "Default Helpdesk");
		return helpdesks;
	}
}
