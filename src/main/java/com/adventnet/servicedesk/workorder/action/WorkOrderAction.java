/*
 * Serves the request view page: it loads a request's details by its woID parameter and sends a
 * failure to the AuthError page with its message. On success it hands the page the details, along
 * with any one-time operation messages from the session.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The request page. woMode=viewWO&woID=.. shows the request (forward "viewWO"), with the message the
 * previous operation left in the session; other modes are the edition's (nothing is written here).
 */
public class WorkOrderAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!"viewWO".equals(request.getParameter("woMode"))) {
			return null;
		}
		LinkedHashMap result = RequestOperationUtil.getInstance().getRequestDetails(request.getParameter("woID"));
		if (!"Success".equals(result.get("status"))) {
			request.setAttribute("ErrorMsg", result.get("message"));
			return mapping.findForward("AuthError");
		}
		request.setAttribute("requestDetails", result.get("details"));
		HttpSession session = request.getSession();
		// Each message is moved from the session to the request, not copied, so it shows on the
		// next view only and a reload finds it gone.
		for (String message : new String[] {"operation_success", "operation_failed"}) {
			if (session.getAttribute(message) != null) {
				request.setAttribute(message, session.getAttribute(message));
				session.removeAttribute(message);
			}
		}
		return mapping.findForward("viewWO");
	}
}
