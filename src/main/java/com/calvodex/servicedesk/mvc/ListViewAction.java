package com.calvodex.servicedesk.mvc;

import com.adventnet.client.view.web.ViewRunner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the list view that the mapping's parameter names, after the messages of an action that
 * forwarded to it.
 */
public class ListViewAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html; charset=UTF-8");
		for (String message : new String[] {"operation_success", "operation_failed"}) {
			if (request.getAttribute(message) != null) {
				response.getWriter().println("<p class=\"" + message + "\">" + request.getAttribute(message).toString().replace("&", "&amp;").replace("<", "&lt;") + "</p>");
			}
		}
		ViewRunner.render(mapping.getParameter(), request, response);
		return null;
	}
}
