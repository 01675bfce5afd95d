/*
 * Tests the Zoom credential save and its masked read-back, and the refusals. A save sent by GET is
 * refused, and Zoom pages return 403 while the static visibility flag is off. The flag is shared
 * state, so the second test turns it back on in a finally block.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;

import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import org.json.JSONObject;
import org.junit.Test;

public class ZoomActionTest extends WebTestBase {
	@Test
	public void savesCredentialsAndAnswersThemMasked() throws Exception {
		// URL-encoded JSON with client_id, client_secret and signin_email.
		String items = "%7B%22client_id%22%3A%22zoomid%22%2C%22client_secret%22%3A%22zoomsecret%22%2C%22signin_email%22%3A%22h%40z.example%22%7D";
		assertEquals("true", post("/Zoom.do", "action=save&items=" + items, "administrator").body());
		// Each masked value has the length of the saved one: 6, 10 and 11 characters.
		assertEquals(new JSONObject("{\"client_id\":\"zxxxxx\",\"client_secret\":\"zoxxxxxxxx\",\"signin_email\":\"h@xxxxxxxxx\"}").toMap(),
				new JSONObject(get("/Zoom.do?action=get_zoom_details", "administrator").body()).toMap());
		// a changed client id is kept when the sign-in e-mail is stored anew in the same save
		TestRows.sql("UPDATE ZoomIntegration SET PARAMVALUE = '' WHERE PARAMETER = 'signin_email'");
		// This save sends no secret, only a new client id and the sign-in e-mail that was just
		// blanked.
		items = "%7B%22client_id%22%3A%22zoomid-two%22%2C%22signin_email%22%3A%22h%40z.example%22%7D";
		assertEquals("true", post("/Zoom.do", "action=save&items=" + items, "administrator").body());
		// The 10-character new client id comes back masked with 10 characters.
		assertEquals("zoxxxxxxxx", new JSONObject(get("/Zoom.do?action=get_zoom_details", "administrator").body()).getString("client_id"));
	}

	@Test
	public void refusesSavesNotPostedAndZoomWhenHidden() throws Exception {
		String refused = "You are not authorized to perform this operation.";
		// A save sent by GET is answered with this message rather than saved, for both Zoom and
		// Zoho Assist.
		assertEquals(refused, get("/Zoom.do?action=save&items=%7B%7D", "administrator").body());
		assertEquals(refused, get("/ZohoAssist.do?action=save&items=%7B%7D", "administrator").body());
		// The flag is static, so it is restored in finally; otherwise every later Zoom test would
		// get 403.
		FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI = false;
		try {
			assertEquals(403, get("/Zoom.do?action=get_zoom_details", "administrator").statusCode());
			assertEquals(403, get("/ZoomMeeting.do?targetEmail=a%40b.example", "administrator").statusCode());
		} finally {
			FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI = true;
		}
	}
}
