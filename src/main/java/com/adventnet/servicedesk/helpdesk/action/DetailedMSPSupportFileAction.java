/*
 * Builds a detailed support zip synchronously within the request, then sets a secure, HttpOnly
 * isLogFileDownloaded=yes cookie and forwards to the loading page. The generated file name is
 * stored in the session under "fileName", so it outlives this request.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DetailedMSPSupportFileAction extends SupportFileAction{

	private static Logger logger = Logger.getLogger(DetailedMSPSupportFileAction.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws  Exception{
		logger.log(Level.INFO,"Detailed support File requested.");
		String fileName = DetailedMSPSupportZipUtil.getFileName();
		request.getSession().setAttribute("fileName", fileName);
		logger.info(fileName);
		DetailedMSPSupportZipUtil.createSupportZip(fileName);
		// The cookie is added only after createSupportZip returns; if zip creation throws, the
		// exception propagates and no cookie is set.
		Cookie cookie = new Cookie("isLogFileDownloaded","yes");
		cookie.setSecure(true);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
		logger.log(Level.INFO,"Detailed support File creation completed.");
		return mapping.findForward("showLoadingPage");

	}
}
