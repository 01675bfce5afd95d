package com.adventnet.servicedesk.setup.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;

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
}
