package com.calvodex.servicedesk.mvc;

import com.adventnet.client.view.web.ViewRunner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the list view that the mapping's parameter names.
 */
public class ListViewAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ViewRunner.render(mapping.getParameter(), request, response);
		return null;
	}
}
