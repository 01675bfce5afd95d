/*
 * Serves the additional-cost section of a contract's bill as HTML. The request passes, in order,
 * the role check, number parsing, the lookup of the contract's account and a permission check on
 * that account, and only then is the report written. Each path that writes to the response itself
 * returns null instead of a forward.
 */
package com.adventnet.mspdesk.billing.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the additional-cost section of a billing contract's bill: parameters contractID and the
 * period fromdate/todate in ms (both absent: the last month). Needs the ViewContract role and the
 * contract's account.
 */
public class AdditionalCostReportAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
			return mapping.findForward("AuthError");
		}
		// These are declared outside the try so that they can be used after the parsing.
		Long contractId;
		Long fromDate;
		Long toDate;
		try {
			// A missing contractID reaches Long.valueOf as null and fails with
			// NumberFormatException, so it gets the same 400 answer as text that is not a number.
			contractId = Long.valueOf(request.getParameter("contractID"));
			// An absent date stays null and is passed on as null, while an empty value fails
			// parsing.
			fromDate = request.getParameter("fromdate") == null ? null : Long.valueOf(request.getParameter("fromdate"));
			toDate = request.getParameter("todate") == null ? null : Long.valueOf(request.getParameter("todate"));
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "contractID, fromdate and todate must be numbers");
			return null;
		}
		// A null account is answered with 404, so the permission check only runs on an account
		// that exists.
		Long accountId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractId);
		if (accountId == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No contract " + contractId);
			return null;
		}
		// A null user id makes the check use the signed-in user.
		if (!AccountUtil.getInstance().isUserPermittedForAccount(accountId, null)) {
			return mapping.findForward("AuthError");
		}
		// The charset has to be set before getWriter is called for the writer to encode in UTF-8.
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(ReportUtil.getInstance().getAdditionalCostReport(contractId, fromDate, toDate));
		return null;
	}
}
