package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Bulk edit (POST): the requests selected in woIDs (comma-separated) get the given status and/or
 * technician, each edited as the request operation edits one. The page lists the requests changed
 * ("updatedIds") and those refused with the reason ("failedRequests"); forward "success".
 */
public class BulkEditRequestAction {
	public BulkEditRequestAction() throws Exception {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		List<String> updatedIds = new ArrayList<String>();
		List<String> failedRequests = new ArrayList<String>();
		for (String woId : request.getParameter("woIDs").split(",")) {
			Properties requestProp = new Properties();
			requestProp.setProperty("operation", "EditRequest");
			requestProp.setProperty("workOrderID", woId.trim());
			for (String field : new String[] {"status", "technician"}) {
				if (request.getParameter(field) != null && !request.getParameter(field).isEmpty()) {
					requestProp.setProperty(field, request.getParameter(field));
				}
			}
			LinkedHashMap result = RequestOperationUtil.getInstance().editRequest(requestProp);
			if ("Success".equals(result.get("status"))) {
				updatedIds.add(woId.trim());
			} else {
				failedRequests.add(woId.trim() + ": " + result.get("message"));
			}
		}
		request.setAttribute("updatedIds", updatedIds);
		request.setAttribute("failedRequests", failedRequests);
		return mapping.findForward("success");
	}
}
