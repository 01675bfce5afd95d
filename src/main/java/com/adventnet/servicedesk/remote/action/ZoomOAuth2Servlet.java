/*
 * Completes the Zoom OAuth authorization-code exchange. doGet reads the ZoomIntegration settings
 * and the PasswordInfo rows, then posts the returned code with the saved redirect URI to the token
 * endpoint, signed with HTTP Basic credentials built from the stored client id and secret. It then
 * writes the access and refresh tokens and their expiry back. setting finds a ZoomIntegration row
 * by its PARAMETER, and secret follows that row's PARAMVALUE as a PASSWORDID into PasswordInfo.
 * Both data objects are loaded once up front, changed in memory and saved as the same instances at
 * the end.
 */
package com.adventnet.servicedesk.remote.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mspdesk.integ.IntegrationUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The redirect URI that ZoomAction saves: Zoom sends the administrator back here with an
 * authorization code, which is exchanged for the access and refresh tokens that ZoomMeetingAction
 * uses. The tokens go into PasswordInfo like the other secrets; then the Zoom page is shown.
 */
public class ZoomOAuth2Servlet extends HttpServlet {
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			DataObject settings = DataAccessUtil.getInstance().get("ZoomIntegration", (Criteria) null);
			DataObject oldPasswords = DataAccessUtil.getInstance().get("PasswordInfo", (Criteria) null);
			HttpPost post = new HttpPost(ServerStartup.getSetting("zoom.token.url", "https://zoom.us/oauth/token"));
			// The redirect_uri sent must be the one saved in the settings; when no redirect_uri
			// row exists, setting returns null and this line throws, which ends in the
			// ServletException below.
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("grant_type", "authorization_code"),
					new BasicNameValuePair("code", request.getParameter("code")),
					new BasicNameValuePair("redirect_uri", (String) setting(settings, "redirect_uri").get("PARAMVALUE"))), StandardCharsets.UTF_8));
			// Basic credentials are "clientId:clientSecret", Base64-encoded from UTF-8; a client
			// id or secret without a PasswordInfo row adds an empty string, e.g. ":secret".
			String credentials = secret(oldPasswords, settings, "client_id") + ":" + secret(oldPasswords, settings, "client_secret");
			post.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			JSONObject tokens;
			try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
				// The whole response body is parsed as JSON whatever the HTTP status, so a refusal
				// is recognised only by an "error" key in it.
				tokens = new JSONObject(EntityUtils.toString(client.execute(post).getEntity()));
			}
			if (tokens.has("error")) {
				// The provider's error value becomes the message of a 400 answer, and nothing is
				// stored.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, tokens.getString("error"));
				return;
			}
			// newPasswords starts empty and collects rows to be added, while oldPasswords is
			// changed in place; both go to updateDomainPassword along with each token's setting
			// row.
			DataObject newPasswords = ResourcesUtil.getInstance().constructDataObject();
			for (String token : new String[] {"access_token", "refresh_token"}) {
				IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", tokens.getString(token), oldPasswords, newPasswords, setting(settings, token), settings);
			}
			Row expiresAt = setting(settings, "expires_at");
			// expires_in is in seconds and the stored value is an epoch time in milliseconds:
			// expires_in 3600 gives now + 3,600,000.
			expiresAt.set("PARAMVALUE", String.valueOf(System.currentTimeMillis() + tokens.getLong("expires_in") * 1000));
			settings.updateRow(expiresAt);
			// Saving starts only after all in-memory changes, so a failure earlier in doGet writes
			// nothing.
			ResourcesUtil.getInstance().add(newPasswords);
			ResourcesUtil.getInstance().update(oldPasswords);
			ResourcesUtil.getInstance().update(settings);
			response.sendRedirect(request.getContextPath() + "/Zoom.do");
		} catch (Exception e) {
			// Every failure, including a token field missing from the JSON, reaches the container
			// as a ServletException.
			throw new ServletException(e);
		}
	}

	private static Row setting(DataObject settings, String parameter) {
		return settings.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), parameter, QueryConstants.EQUAL));
	}

	private static String secret(DataObject passwords, DataObject settings, String parameter) {
		Object id = setting(settings, parameter).get("PARAMVALUE");
		Row row = passwords.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), id, QueryConstants.EQUAL));
		// Returns an empty string rather than null when the id leads to no PasswordInfo row, so
		// the credential string can still be built.
		return row == null ? "" : (String) row.get("DOMAINPASSWORD");
	}
}
