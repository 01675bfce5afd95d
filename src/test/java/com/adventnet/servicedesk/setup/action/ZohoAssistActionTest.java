/*
 * Tests saving the Zoho Assist connection. A code fetched from the auth endpoint is exchanged for
 * tokens, and the stored access token is then read back. The saved details are answered masked. A
 * refused code clears the token, and a later good save keeps the new secret.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.StandIn;
import com.calvodex.servicedesk.WebTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class ZohoAssistActionTest extends WebTestBase {
	/**
	 * Saves with the default client secret.
	 */
	private static String save(String code) throws Exception {
		return save(code, "zohosecret");
	}

	private static String save(String code, String secret) throws Exception {
		// Points the accounts host property at StandIn.base() before each save, so the token
		// exchange goes there.
		System.setProperty("zoho.accounts.com", StandIn.base());
		// items is URL-encoded JSON holding code, client_id, client_secret and domain "com".
		return post("/ZohoAssist.do", "action=save&items=%7B%22code%22%3A%22" + code
				+ "%22%2C%22client_id%22%3A%221000.ZC%22%2C%22client_secret%22%3A%22" + secret + "%22%2C%22domain%22%3A%22com%22%7D", "administrator").body();
	}

	/**
	 * Each call fetches a fresh code for the client id used by the saves.
	 */
	private static String code() throws Exception {
		return new JSONObject(StandIn.call("/oauth/v2/auth?client_id=1000.ZC")).getString("code");
	}

	private static Object token() throws Exception {
		return RequestFixtures.value("ZohoAssist", "PARAMETER", "access_token", "PARAMVALUE");
	}

	@Test
	public void exchangesTheCodeForTokensAndAnswersRefusals() throws Exception {
		assertEquals("true", save(code()));
		assertNotEquals("", token());
		// Masked values keep their length: the 7-character client id and the 10-character secret
		// come back as 7 and 10 characters.
		assertEquals(new JSONObject("{\"client_id\":\"1xxxxxx\",\"client_secret\":\"zoxxxxxxxx\",\"domain\":\"com\"}").toMap(),
				new JSONObject(get("/ZohoAssist.do?action=get_zohoassist_details", "administrator").body()).toMap());
		// A code never issued is answered with the error name, and the access token is set to
		// empty.
		assertEquals("invalid_grant", save("never-issued"));
		assertEquals("", token());
		// after the failed connection, a corrected secret is kept with the new tokens
		assertEquals("true", save(code(), "zohosecret-two"));
		// The second secret has 14 characters and comes back masked with 14.
		assertEquals("zoxxxxxxxxxxxx", new JSONObject(get("/ZohoAssist.do?action=get_zohoassist_details", "administrator").body()).getString("client_secret"));
	}
}
