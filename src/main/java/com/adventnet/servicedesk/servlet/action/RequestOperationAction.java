/*
 * Turns the HTTP parameters into Properties and refuses non-POST calls except GetRequestDetails.
 * Everything else goes to RequestOperationUtil, and its result map is written as a JSON body;
 * returning null means no forward follows.
 */
package com.adventnet.servicedesk.servlet.action;

import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The request operations from parameters (RequestOperation.do?operation=AddRequest|EditRequest|
 * GetRequestDetails|AddWorkLog&...), answered as JSON. Only GetRequestDetails may be a GET.
 */
public class RequestOperationAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Properties requestProp = new Properties();
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			// Only the first value of a repeated parameter is kept, and a parameter with no values
			// is left out.
			if (parameter.getValue().length > 0) {
				requestProp.setProperty(parameter.getKey(), parameter.getValue()[0]);
			}
		}
		LinkedHashMap result;
		// This check compares the raw operation name, so an underscored "Get_Request_Details",
		// which processRequest accepts, is refused here unless sent as a POST.
		if (!"POST".equalsIgnoreCase(request.getMethod()) && !"GetRequestDetails".equalsIgnoreCase(requestProp.getProperty("operation"))) {
			result = new LinkedHashMap();
			result.put("status", "Failed");
			result.put("message", "The operation must be sent as a POST");
		} else {
			result = RequestOperationUtil.getInstance().processRequest(requestProp);
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(new JSONObject(result).toString());
		return null;
	}
}
