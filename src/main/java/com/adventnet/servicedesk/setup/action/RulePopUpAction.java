/*
 * Resolves the rule criterion code in selVal to a localized label and a map of values, then either
 * answers inline for auto-action rules or forwards to a popup page. The account from
 * MSPThreadLocal scopes each lookup. An account id of 0 leaves the account array null, and the
 * branches then use lookups that are not tied to an account. A recognized code with a successful
 * lookup yields a select box; any other code, or a failed lookup, yields a text box.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The value picker of a rule criterion: the values of departments (7), categories (10), queues (14),
 * technicians (15) and sites (54) of the current account (of every account when there is none) in
 * a select box, a text box for any other criterion. Auto-action rules get the values inline (ruleDiv).
 */
public class RulePopUpAction {
	private static final Logger LOGGER = Logger.getLogger(RulePopUpAction.class.getName());

	public RulePopUpAction() throws Exception {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String selVal = ((RulePopUpForm) form).getSelVal();
		String mode = request.getParameter("mode");
		Long accountId = MSPThreadLocal.getAccountId();
		// A 0 id becomes a null array, which the branches below test to choose the lookups that
		// are not scoped to an account.
		Long[] accounts = accountId == 0 ? null : new Long[] {accountId};
		SDResourceBundle bundle = new SDResourceBundle(request);
		String criteria = null;
		Map options = null;
		try {
			// A null selVal is switched on as an empty string because switching on a null String
			// throws. It then falls to the default case and leaves options null.
			switch (selVal == null ? "" : selVal) {
				case "7":
					criteria = bundle.getString("sdp.requests.common.department");
					options = MSPDeskUtil.getInstance().getDepartmentsForAccounts(accounts);
					break;
				case "10":
					criteria = bundle.getString("sdp.requests.common.category");
					options = accounts == null ? WorkOrderUtil.getInstance().categoryDefinition() : MSPDeskUtil.getInstance().getCategoryHash(accounts, true, true);
					break;
				case "14":
					criteria = bundle.getString("sdp.requests.common.queue");
					options = MSPDeskUtil.getInstance().getQueueListForAccounts(accounts);
					break;
				case "15":
					criteria = bundle.getString("sdp.requests.common.technician");
					options = accounts == null ? ServiceDeskUtil.getInstance().getAllTechnician()
							: AccountUtil.getInstance().getAccountTechs(accounts, ServiceDeskUtil.getInstance().getUserId(), false);
					break;
				case "54":
					criteria = bundle.getString("sdp.requests.common.site");
					options = accounts == null ? ServiceDeskUtil.getInstance().getAllSite(false) : AccountUtil.getInstance().getSitesForAccount(accountId);
					break;
				default:
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot list the values of criterion " + selVal, e);
		}
		// An empty map still selects the select box, but no itemArrayList attribute is set for it.
		String popup = options == null ? "textBox" : "selectBox";
		if (options != null && !options.isEmpty()) {
			HdServiceDeskUtil.getAsArrayList(options, request, "itemArrayList");
		}
		// For auto-action rules, the caller's fields are echoed back in one values map together
		// with the label, code and popup kind, and the ruleDiv fragment is returned.
		if ("forautoaction".equals(mode)) {
			Map values = new HashMap();
			for (String name : new String[] {"critId", "element1", "element2", "from", "mode"}) {
				values.put(name, request.getParameter(name));
			}
			values.put("criteria", criteria);
			values.put("selVal", selVal);
			values.put("popup", popup);
			request.setAttribute("values", values);
			return mapping.findForward("ruleDiv");
		}
		// Parameters are appended only when a label was found. For example, selVal 14 gives the
		// selectBox path followed by ?criteria= with the encoded queue label, then element1,
		// element2, from and mode.
		String path = mapping.findForward(popup).getPath();
		if (criteria != null) {
			path += "?criteria=" + URLEncoder.encode(criteria, StandardCharsets.UTF_8) + "&element1=" + request.getParameter("element1")
					+ "&element2=" + request.getParameter("element2") + "&from=" + request.getParameter("from") + "&mode=" + mode;
		}
		return new ActionForward(path);
	}
}
