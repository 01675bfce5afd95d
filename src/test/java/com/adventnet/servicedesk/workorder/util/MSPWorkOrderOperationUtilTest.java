/*
 * Tests the request import API: an account given by name gets its id filled in, and an unknown
 * account name is refused with 400. Each import sends one request.
 */
package com.adventnet.servicedesk.workorder.util;

import static org.junit.Assert.assertEquals;

import com.calvodex.sdpod.v3api.APITestBase;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MSPWorkOrderOperationUtilTest extends APITestBase {

	/**
	 * Wraps one request in the "requests" array. The account may be any JSON value, so a test can
	 * send an object or a plain string.
	 */
	private static HttpResponse<String> importRequest(String subject, Object account) throws Exception {
		JSONArray requests = new JSONArray().put(new JSONObject().put("subject", subject).put("account", account));
		return api("POST", "/requests/import", new JSONObject().put("requests", requests), "administrator");
	}

	@Test
	public void theAccountIdIsFilledInFromTheAccountName() throws Exception {
		HttpResponse<String> response = importRequest("Imported request", new JSONObject().put("name", "Sample Account"));
		assertEquals(response.body(), 200, response.statusCode());
		// The account named "Sample Account" resolves to id 2.
		assertEquals(2, json(response).getJSONArray("requests").getJSONObject(0).getJSONObject("account").getLong("id"));
	}

	@Test
	public void anUnknownAccountNameIsRefused() throws Exception {
		HttpResponse<String> response = importRequest("Misaddressed request", "No Such Account");
		assertEquals(400, response.statusCode());
		// The first message names "account" as the field at fault.
		assertEquals("account", json(response).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
	}
}
