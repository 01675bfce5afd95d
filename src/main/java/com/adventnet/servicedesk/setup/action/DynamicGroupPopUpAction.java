/*
 * Fills the item list of the dynamic group criterion picker. Only selVal 6, after trimming, does
 * any work: it fetches the signed-in user's sites as a list. When the user holds both the SDAdmin
 * and the Resources not in any site roles, it also appends a not-in-any-site entry with id -1.
 * Every path forwards to success.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.DynamicGroupPopUpForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The item picker of a dynamic group criterion: for sites (selVal 6) the signed-in user's sites, and
 * for an administrator allowed resources not in any site, that choice (-1) last.
 */
public class DynamicGroupPopUpAction {
	public DynamicGroupPopUpAction() throws Exception {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String selVal = ((DynamicGroupPopUpForm) form).getSelVal();
		if (selVal != null && "6".equals(selVal.trim())) {
			ServiceDeskUtil util = ServiceDeskUtil.getInstance();
			ArrayList items = HdServiceDeskUtil.getAsArrayList(util.getAllSite(true), request, "itemArrayList");
			if (util.isUserContainsRole("SDAdmin") && util.isUserContainsRole("Resources not in any site")) {
				// The entry is added after the site list is built, so -1 always comes last;
				// lacking either role leaves it out.
				items.add(new CommonListForm("-1", new SDResourceBundle(request).getString("sdp.common.notinanysite")));
			}
		}
		return mapping.findForward("success");
	}
}
