/*
 * Tests the history API of a task with additional costs, filtered by operation and module through
 * list_info.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.Assert.assertEquals;

import com.calvodex.sdpod.v3api.APITestBase;
import com.calvodex.sdpod.v3api.handlerimpl.MSPRequestTaskHandlerTest;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MSPProjectHistoryUtilTest extends APITestBase {

	/**
	 * Builds {"list_info":{"operations":[operation],"show_only":[module]}} as the request input.
	 */
	private static JSONObject filter(String operation, String module) {
		return new JSONObject().put("list_info", new JSONObject().put("operations", new JSONArray().put(operation))
				.put("show_only", new JSONArray().put(module)));
	}

	@Test
	public void worklogAddsOfATaskIncludeItsAdditionalCosts() throws Exception {
		String task = MSPRequestTaskHandlerTest.taskWithCosts("Filtered task");
		JSONArray history = json(api("GET", task + "/history", filter("add", "worklog"), "administrator")).getJSONArray("history");
		// The add and worklog filter still yields the additional cost items entry, after the
		// worklog add.
		assertEquals(List.of("worklog_add", "worklog_additional_cost_items_add"), MSPRequestTaskHandlerTest.operations(history));
	}

	@Test
	public void anUnknownFilterValueIsRefused() throws Exception {
		String task = MSPRequestTaskHandlerTest.taskWithCosts("Unknown filter task");
		HttpResponse<String> response = api("GET", task + "/history", filter("close", "worklog"), "administrator");
		// close is not accepted, so the API answers 400 and the first message names operations as
		// its field.
		assertEquals(400, response.statusCode());
		assertEquals("operations", json(response).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
	}
}
