package com.adventnet.servicedesk.setup.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Active Directory page: for a computer of a domain, the script commands (HTML-escaped) that
 * reset its password (resetCommand) and create its account (createCommand) with the domain login.
 */
public class ActiveDirectoryAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String computer = escape(request.getParameter("computerName"));
		String domain = escape(request.getParameter("domainName"));
		String login = escape(request.getParameter("loginName"));
		String password = escape(request.getParameter("password"));
		if (!computer.isEmpty() && !domain.isEmpty() && !login.isEmpty() && !password.isEmpty()) {
			String arguments = " /c " + computer + " /u " + login + " /p " + password + " /d " + domain;
			request.setAttribute("resetCommand", "cscript SetComputerPass.vbs" + arguments);
			request.setAttribute("createCommand", "cscript NewComputerAccount.vbs" + arguments);
		}
		return mapping.findForward("success");
	}

	private static String escape(String value) {
		return value == null ? "" : value.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
