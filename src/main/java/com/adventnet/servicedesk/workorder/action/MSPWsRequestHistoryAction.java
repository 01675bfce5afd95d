/*
 * Checks access before showing a workstation's request history. The wsId is mapped to its CI and
 * that CI's account, and the user goes to "AuthError" when not authorized for the account;
 * otherwise the parent action handles the request.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPWsRequestHistoryAction extends WsRequestHistoryAction {
	public MSPWsRequestHistoryAction() {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		String wsIdStr = request.getParameter("wsId");
		Long ciId = null;
		if(wsIdStr != null){
			ciId = MSPCMDBUtil.getInstance().getCIIDForResourceId(new Long(wsIdStr));
		}
		// The account lookup runs even when ciId is null.
		Long ciAccId = MSPCMDBUtil.getInstance().getCIAccountId(ciId);
		// The check needs both ids, so a missing wsId, an unmapped CI or a CI with no account
		// passes straight to the parent action.
		if(ciId!=null && ciAccId!=null && !AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(ciAccId))){
			return mapping.findForward("AuthError");
		}
		return super.execute(mapping,form,request,response);
	}
}
