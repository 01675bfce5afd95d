package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.ServerStartup;

/**
 * Features the user interface shows.
 */
public class FeatureConfigurator {
	private FeatureConfigurator() {
	}

	/** Zoom is shown unless the setting zoom.visible is false. */
	public static boolean IS_ZOOM_VISIBLE_IN_UI = !"false".equalsIgnoreCase(ServerStartup.getSetting("zoom.visible", "true"));
}
