/*
 * Lists the CIs of one type for technicians and deletes selected ones of that type on request.
 * execute first turns away non-technicians. For a POST carrying deleteCI it runs handleDelete, and
 * only afterwards loads the list, so the page already leaves out what was just removed. The type
 * name and the list are set only when ciTypeId is present; without it the page gets neither.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.cmdb.form.CMDBListViewForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The CIs of a type (parameter ciTypeId), for technicians. A POST with deleteCI deletes the
 * selected CIs first; a refused delete shows its message.
 */
public class CMDBListViewAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isTechnicianCheck(ServiceDeskUtil.getInstance().getLoggedInUserID(request))) {
			return mapping.findForward("AuthError");
		}
		if ("POST".equals(request.getMethod()) && request.getParameter("deleteCI") != null) {
			// Only a DataAccessException is turned into a failure message so that the list still
			// shows. Any other exception from handleDelete, such as a non-numeric ciTypeId, leaves
			// execute.
			try {
				handleDelete((CMDBListViewForm) form, request);
			} catch (DataAccessException e) {
				ServiceDeskUtil.addFailureMessage(request, e.getMessage(), true);
			}
		}
		String ciTypeId = request.getParameter("ciTypeId");
		if (ciTypeId != null) {
			Long typeId = Long.valueOf(ciTypeId);
			request.setAttribute("ciTypeName", CMDBUtil.getCITypeName(typeId));
			ServiceDeskUtil.getAsArrayList(ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get("CI",
					new Criteria(Column.getColumn("CI", "CITYPEID"), typeId, QueryConstants.EQUAL)), "CI", "CIID", "CINAME"), request, "ciList");
		}
		return mapping.findForward("success");
	}

	/** Deletes the selected CIs of the type. */
	protected void handleDelete(CMDBListViewForm form, HttpServletRequest request) throws Exception {
		String[] ciIds = form.getCheckbox();
		// With nothing checked or no type given, nothing is deleted and nothing is logged.
		if (ciIds == null || request.getParameter("ciTypeId") == null) {
			return;
		}
		Long typeId = Long.valueOf(request.getParameter("ciTypeId"));
		// The type criterion is ANDed in, so a checked id that belongs to another type is left
		// alone. The count returned here is the number written to the system log.
		int deleted = ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), ciIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("CI", "CITYPEID"), typeId, QueryConstants.EQUAL)));
		ServiceDeskUtil.getInstance().populateSystemLog("CMDB", CMDBUtil.getCITypeName(typeId), "Deleted " + deleted + " CIs", "", 2, 3); // No I18N
	}
}
