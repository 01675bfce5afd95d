/*
 * Routes a search by the module chosen in the search form, comparing it with two localized header
 * labels. A module equal to the requests label, or any module that matches neither label, goes
 * straight to the inherited search handling. A module starting with the requester label first
 * stores the trimmed search text as the forwardedFrom request attribute. In that branch, when the
 * msp parameter is "true", the form text is cleared and the user list view is shown instead.
 */
package com.adventnet.servicedesk.search.action;

import com.adventnet.servicedesk.search.form.MSPSearchNForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPSearchNAction extends SearchNAction {
	private static Logger logger = Logger.getLogger(MSPSearchNAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
		MSPSearchNForm mspSForm = (MSPSearchNForm) form;
		String module = mspSForm.getSelectName();
		String searchText = mspSForm.getSearchText();
		if(searchText !=  null) {
			searchText = searchText.trim();
		}
		String requests = null;
		// If the requests label cannot be read, requests stays null, so the equals test below is
		// false and the module falls through to the other branches.
		try {
			// Localized labels hold the apostrophe as the HTML entity &#39;, so it is turned back
			// into ' to match the plain-text module name.
			requests = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests").replaceAll("&#39;", "'");		
		}
		catch(Exception e){}
		String requester = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requester").replaceAll("&#39;", "'");		

		if(module.equals(requests)) {
			logger.log(Level.FINEST, "Module : Requests");
			return super.execute(mapping, form, request, response);
		}
		else if(module.startsWith(requester)) {
			searchText = searchText == null ? null : searchText.trim();
			request.setAttribute("forwardedFrom", searchText);
			logger.log(Level.INFO, "forwardedFrom : setAttribute : {0}", searchText);
			if ("true".equals(request.getParameter("msp"))) {
		          // The search text was already saved in forwardedFrom above, so it stays
		          // available after the form field is cleared.
		          mspSForm.setSearchText(null);            
		          return mapping.findForward("mspUserListView");
		    }
			return super.execute(mapping, form, request, response);
		}
		
		
		return super.execute(mapping, form, request, response);
	}
}
