package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The details page of a CI (parameter or request attribute ciId): its name, type, site and
 * instance attributes, and for a requester's CI the requester's manager role. The forward tells
 * the page which tab of the CI's type to open (forwardTo, task).
 */
public class ViewCIDetailsAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long ciId = getCIId(request);
		CMDBUtil util = CMDBUtil.getInstance();
		Row ci = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL)).getRow("CI");
		if (ci == null) {
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.cmdb.ci.notexist"), true);
			return new ActionForward(mapping.findForward("ViewCIDetails").getPath());
		}
		if (!util.isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), ciId)) {
			return mapping.findForward("AuthError");
		}
		request.setAttribute("ciId", ciId);
		request.setAttribute("ciName", ci.get("CINAME"));
		request.setAttribute("ciDescription", ci.get("DESCRIPTION"));
		request.setAttribute("ciTypeName", CMDBUtil.getCITypeName((Long) ci.get("CITYPEID")));
		if (ci.get("SITEID") != null) {
			request.setAttribute("siteName", ServiceDeskUtil.getInstance().getSiteName((Long) ci.get("SITEID")));
		}
		request.setAttribute("CIInstanceAttrDO", util.getInstanceAttributes(ciId));
		Object userId = util.getUserId(ciId);
		if (userId != null && "Requester".equals(ServiceDeskUtil.getInstance().getUserType((Long) userId))) {
			request.setAttribute("managerRole", getManagerRoleString(request, userId.toString()));
		}
		return forwardFor(mapping.findForward("ViewCIDetails"), ciId);
	}

	/** The CI of the parameter ciId, else of the request attribute ciId. */
	protected Long getCIId(HttpServletRequest request) {
		String ciId = request.getParameter("ciId");
		if ((ciId == null || "null".equals(ciId)) && request.getAttribute("ciId") != null) {
			ciId = request.getAttribute("ciId").toString();
		}
		return Long.valueOf(ciId);
	}

	/** A new forward to the page, with the CI type's tab as forwardTo and task. */
	protected ActionForward forwardFor(ActionForward page, Long ciId) throws Exception {
		ArrayList tab = getForwardToParam(ciId);
		return new ActionForward(page.getPath() + "?forwardTo=" + tab.get(0) + "&task=" + tab.get(1));
	}

	/** The tab of the CI's type, twice (forwardTo, task): its built-in name in lower case without spaces. */
	protected ArrayList getForwardToParam(Long ciID) throws Exception {
		String builtIn = (String) DBUtilities.getInstance().getResultObject("InternalCIType",
				new Criteria(Column.getColumn("InternalCIType", "TYPEID"), CMDBUtil.getInstance().getCITypeId(ciID), QueryConstants.EQUAL), "TYPENAME");
		String tab = builtIn == null ? "cidetails" : builtIn.replace(" ", "").toLowerCase();
		ArrayList forwardTo = new ArrayList();
		forwardTo.add(tab);
		forwardTo.add(tab);
		return forwardTo;
	}

	/** The label of the requester's manager role (whose requests they may view), or null. */
	protected String getManagerRoleString(HttpServletRequest request, String userId) throws Exception {
		Integer role = ServiceDeskUtil.getInstance().getManagerRoleFor(new Long(userId));
		return role == null ? null : ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.managerrole." + role);
	}
}
