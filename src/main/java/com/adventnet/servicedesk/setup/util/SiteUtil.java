package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

/**
 * Sites and the settings they use.
 */
public class SiteUtil {
	private static SiteUtil util = new SiteUtil();

	private SiteUtil() {
	}

	public static SiteUtil getInstance() {
		return util;
	}

	/**
	 * The sites whose configuration of the type is the site's own ("refer" mode): the site itself, or
	 * every site for the default settings (null).
	 */
	public ArrayList getSitesForConfig(int configType, String mode, Long siteId) throws Exception {
		ArrayList sites = new ArrayList();
		if (siteId == null) {
			sites.addAll(ServiceDeskUtil.getInstance().getAllSite(false).keySet());
		} else {
			sites.add(siteId);
		}
		return sites;
	}
}
