/*
 * Checks the Zoom meeting action against the local server at StandIn.base(), whose token and users
 * URLs are set as system properties before any test. set() writes one ZoomIntegration parameter.
 * Secret values go into PasswordInfo first and the row keeps the new PASSWORDID, while expires_at
 * and empty values are written as given. The first test signs in through the OAuth servlet, forces
 * the token to expire and creates a meeting. It then checks the invitation mail and the request
 * history. The second test checks the replies for a missing token and for a refused refresh.
 */
package com.adventnet.servicedesk.remote.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.StandIn;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZoomMeetingActionTest extends WebTestBase {
	private static void set(String parameter, String value) throws Exception {
		Object stored = parameter.equals("expires_at") || value.isEmpty() ? value : TestRows.add("PasswordInfo", "DOMAINPASSWORD", value).get("PASSWORDID");
		TestRows.sql("UPDATE ZoomIntegration SET PARAMVALUE = '" + stored + "' WHERE PARAMETER = '" + parameter + "'");
	}

	private static String meeting(String user, Object woId) throws Exception {
		// Returns the "message" field of the JSON reply. On success it holds the meeting link,
		// whose part after "/s/" is taken as the meeting id.
		return new JSONObject(post("/ZoomMeeting.do", "targetEmail=guest%40zoom.example&reqSubject=Printer+down&woID=" + woId, user).body()).getString("message");
	}

	@BeforeClass
	public static void configure() throws Exception {
		System.setProperty("zoom.token.url", StandIn.base() + "/oauth/token");
		System.setProperty("zoom.users.url", StandIn.base() + "/v2/users/");
		set("client_id", "zc");
		set("client_secret", "zs");
		set("signin_email", "host@zoom.example");
		set("access_token", "expired");
		set("expires_at", "0");
	}

	@Test
	public void signInGivesTokensThenTheExpiredOneIsRefreshedTheMeetingCreatedAndMailed() throws Exception {
		String code = new JSONObject(StandIn.call("/oauth/authorize?client_id=zc")).getString("code");
		// The same code is accepted once with a 302 redirect, and is refused with 400 on reuse.
		assertEquals(302, get("/servlet/ZoomOAuth2Servlet?code=" + code, "administrator").statusCode());
		assertEquals(400, get("/servlet/ZoomOAuth2Servlet?code=" + code, "administrator").statusCode());
		set("expires_at", "0");
		Long woId = RequestFixtures.request("Zoom request", 1);
		String meetingId = meeting("administrator", woId).replaceAll(".*/s/", "");
		// The invitation is the first message the mail server received for the guest's domain.
		String body = GreenMailUtil.getBody(mail.getReceivedMessagesForDomain("zoom.example")[0]);
		assertTrue(body, body.contains("administrator invites you to the Zoom meeting \"Printer down\"") && body.contains("Meeting ID: " + meetingId));
		Object historyId = RequestFixtures.value("WorkOrderHistory", "WORKORDERID", woId, "HISTORYID");
		assertEquals("ZOOM_MEETING", RequestFixtures.value("WorkOrderHistory", "HISTORYID", historyId, "OPERATION"));
		assertEquals(meetingId, RequestFixtures.value("WorkOrderHistoryDiff", "HISTORYID", historyId, "CURRENT_VALUE"));
	}

	@Test
	public void answersNotConfiguredAndRefusedRefresh() throws Exception {
		set("access_token", "");
		// An administrator is sent to the admin page, and a technician is told to contact the
		// administrator.
		assertEquals("Zoom is not configured. Configure it under Admin > Zoom.", meeting("administrator", 1));
		assertEquals("Zoom is not configured. Contact your administrator.", meeting("tech", 1));
		set("access_token", "expired");
		set("refresh_token", "never-issued");
		set("expires_at", "0");
		// The refresh token was never issued, so the token endpoint's invalid_grant error is
		// passed back in the message.
		assertEquals("Error while refreshing the token: invalid_grant", meeting("administrator", 1));
	}
}
