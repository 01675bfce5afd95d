package com.calvodex.sdpod.v3api;

import static org.junit.Assert.assertEquals;

import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls of the v3 API of the running application.
 */
public abstract class APITestBase extends WebTestBase {
	/** The call with the input as input_data (in the query of a GET or DELETE). */
	protected static HttpResponse<String> api(String method, String path, JSONObject input, String user) throws Exception {
		String data = input == null ? null : "input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
		boolean inQuery = method.equals("GET") || method.equals("DELETE");
		return send(method, "/api/v3" + path + (inQuery && data != null ? "?" + data : ""), inQuery ? null : data, user);
	}

	protected static JSONObject json(HttpResponse<String> response) {
		return new JSONObject(response.body());
	}

	/** Adds a record as the administrator; returns its id. */
	protected static long add(String path, String entityName, JSONObject fields) throws Exception {
		HttpResponse<String> response = api("POST", path, new JSONObject().put(entityName, fields), "administrator");
		assertEquals(response.body(), 201, response.statusCode());
		return json(response).getJSONObject(entityName).getLong("id");
	}
}
