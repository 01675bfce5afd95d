/*
 * Turns one HTTP call into an APIRequest, has SDPAPIUtil.execute run it, and writes the APIResult
 * as JSON with an HTTP status chosen from the outcome. The front controller's request context is
 * set before anything else and cleared in finally, so it lasts exactly as long as the call.
 * Refused calls (SDPAPIException) become a failed reply with one message. Other checked exceptions
 * are wrapped in a ServletException.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.mvc.ActionServlet;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the v3 API under /api/v3/: the path names the records (NavigationInfo), the HTTP method
 * the operation, the parameter input_data the input (JSON). It sets the per-request context of
 * the front controller and answers JSON with "response_status".
 */
public class APIServlet extends HttpServlet {
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject reply;
		int status = HttpServletResponse.SC_OK;
		try {
			ActionServlet.setRequestContext(request);
			// A missing path info is parsed as the empty string, so parse always gets a string.
			NavigationInfo navigationInfo = NavigationInfo.parse(request.getPathInfo() == null ? "" : request.getPathInfo());
			JSONObject input;
			try {
				String inputData = request.getParameter("input_data");
				// An absent or blank input_data means empty input. Malformed JSON becomes error
				// 4001 on the field input_data, which is answered with HTTP 400.
				input = inputData == null || inputData.isBlank() ? new JSONObject() : new JSONObject(inputData);
			} catch (JSONException e) {
				throw new SDPAPIException("sdp.api.invalid.input", 4001, "input_data");
			}
			// The id decides between GET and GET_ALL for methods other than POST, PUT and DELETE.
			APIRequest apiRequest = new APIRequest(navigationInfo, EntityOperation.forMethod(request.getMethod(), navigationInfo.getEntityId() != null),
					new InputData(input), ServiceDeskUtil.getInstance().getLoggedInUserID(request));
			apiRequest.httpRequest = request;
			SDPAPIUtil.execute(apiRequest);
			reply = apiRequest.result.getResultJSON(apiRequest.operation);
			if (apiRequest.result.isFailed()) {
				status = HttpServletResponse.SC_BAD_REQUEST;
			} else if (apiRequest.operation == EntityOperation.ADD && apiRequest.convenienceOperationName == null) {
				status = HttpServletResponse.SC_CREATED;
			}
		} catch (SDPAPIException e) {
			APIResult failure = new APIResult(null, null);
			failure.addMessage(e.getStatusCode(), SDPAPIUtil.getI18NString(e.getMessage()), e.getFieldName(), null, true);
			// The result holds no data, so the operation passed only affects the status part.
			reply = failure.getResultJSON(EntityOperation.GET);
			// For example, 4007 gives 404 and 4001 gives 400.
			status = e.getHttpStatus();
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			ActionServlet.clearRequestContext();
		}
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		// Only reached with reply set, since every other exception leaves the method.
		response.getWriter().print(reply.toString());
	}
}
