package com.adventnet.servicedesk.setup.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;

/**
 * Sites offered in forms.
 */
public class SiteUtil {
	private static SiteUtil util;

	protected SiteUtil() {
	}

	public static synchronized SiteUtil getInstance() {
		if (util == null) {
			util = new SiteUtil();
		}
		return util;
	}

	/** Puts the sites a form may refer to on the request (siteList): those of the user's accounts. */
	public void setFormReferSiteList(HttpServletRequest request) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		ServiceDeskUtil.getAsArrayList(AccountUtil.getInstance().getSitesForAllAccounts(userId, true), request, "siteList");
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
