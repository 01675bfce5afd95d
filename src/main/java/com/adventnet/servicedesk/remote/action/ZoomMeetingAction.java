/*
 * Starts an instant Zoom meeting for a work order and mails the join details to a customer.
 * execute reads the stored Zoom settings from ZoomIntegration, where the secret values are
 * PasswordInfo ids. It refreshes the OAuth access token when the stored expiry time has passed,
 * creates the meeting through the Zoom REST API, then calls sendInvitation and records the meeting
 * id in the work order history. sendInvitation fills placeholders in a stored template from the
 * meeting JSON and hands the mail to the notification service. Apart from the two early forwards,
 * every outcome is a JSON object with "status" and "message" written to the response.
 */
package com.adventnet.servicedesk.remote.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mspdesk.integ.IntegrationUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Action class holds the method execute() to create a zoom meeting session and
 * send the url to the client
 *
 */
public class ZoomMeetingAction {

	private static Logger logger = Logger.getLogger(ZoomMeetingAction.class.getName());

	/**
	 * Executes the action and creates a zoom meeting session Link
	 *
	 * @param mapping
	 *            the ActionMapping instance
	 * @param form
	 *            the ActionForm instance
	 * @param request
	 *            the HttpServletRequest instance
	 * @param response
	 *            the HttpServletResponse instance
	 * @return a forward when Zoom is disabled or no target email is given,
	 *         otherwise null after writing a JSON status to the response
	 */

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		logger.log(Level.INFO, "Inside ZoomMeetingAction.");
		ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();

		// The feature flag is checked before anything else, so a disabled integration returns the
		// AuthError forward without touching the response body.
		if (!FeatureConfigurator.IS_ZOOM_VISIBLE_IN_UI) {
			logger.log(Level.WARNING, "Zoom meeting is not enabled now");
			return mapping.findForward("AuthError");
		}

		request.setAttribute("tabName",
				ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		logger.log(Level.FINE, "customer_email=" + request.getParameter("targetEmail"));
		SDResourceBundle bnd = new SDResourceBundle(request);

		// Without a targetEmail parameter no meeting is created and the zoommeeting forward is
		// returned instead of a JSON reply.
		if (request.getParameter("targetEmail") == null) {
			logger.log(Level.INFO, "Target email is not available");
			return mapping.findForward("zoommeeting");
		}

		// From here on every exit prints respValue as plain text, closes the writer and returns
		// null, so the caller gets no forward.
		JSONObject respValue = new JSONObject();
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();

		try {
			// All ZoomIntegration rows are loaded once, and each setting is then picked out of
			// this DataObject by matching PARAMETER. A failure in any of these lookups falls to
			// the outermost catch, which reports the generic exception message.
			DataObject dObject = DataAccessUtil.getInstance().get("ZoomIntegration", (Criteria) null);

			Row access_token_row = dObject.getRow("ZoomIntegration",
					new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "access_token", QueryConstants.LIKE));
			// For the token, client and sign-in settings, PARAMVALUE holds a PasswordInfo
			// PASSWORDID as text rather than the secret itself, and the DOMAINPASSWORD of that row
			// is read further down.
			String access_token_param_value = (String) access_token_row.get("PARAMVALUE");

			Row refresh_token_row = dObject.getRow("ZoomIntegration", new Criteria(
					Column.getColumn("ZoomIntegration", "PARAMETER"), "refresh_token", QueryConstants.LIKE));
			String refresh_token_param_value = (String) refresh_token_row.get("PARAMVALUE");

			Row client_id_row = dObject.getRow("ZoomIntegration",
					new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "client_id", QueryConstants.LIKE));
			String client_id_param_value = (String) client_id_row.get("PARAMVALUE");

			Row client_secret_row = dObject.getRow("ZoomIntegration", new Criteria(
					Column.getColumn("ZoomIntegration", "PARAMETER"), "client_secret", QueryConstants.LIKE));
			String client_secret_param_value = (String) client_secret_row.get("PARAMVALUE");

			Row signin_email_row = dObject.getRow("ZoomIntegration", new Criteria(
					Column.getColumn("ZoomIntegration", "PARAMETER"), "signin_email", QueryConstants.LIKE));
			String signin_email_param_value = (String) signin_email_row.get("PARAMVALUE");

			// oldPwdDObject holds the existing PasswordInfo rows and is searched by id below.
			// newPwdDObject starts out as an empty object that the refresh step passes to
			// updateDomainPassword.
			DataObject oldPwdDObject = DataAccessUtil.getInstance().get("PasswordInfo", (Criteria) null);
			DataObject newPwdDObject = ResourcesUtil.getInstance().constructDataObject();

			Row pwd_client_id_row = null;
			Row pwd_client_secret_row = null;
			Row pwd_access_token_row = null;
			Row pwd_refresh_token_row = null;
			Row pwd_signin_mailID_row = null;

			// Each id is resolved only when non-empty, and a null or empty id leaves its row null.
			// A non-numeric id makes Long.parseLong throw, which ends in the outermost catch.
			if (access_token_param_value != null && !(access_token_param_value.isEmpty())) {
				pwd_access_token_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(
						Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(access_token_param_value), QueryConstants.EQUAL));

			}

			if (refresh_token_param_value != null && !(refresh_token_param_value.isEmpty())) {
				pwd_refresh_token_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(
						Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(refresh_token_param_value), QueryConstants.EQUAL));

			}

			if (client_id_param_value != null && !(client_id_param_value.isEmpty())) {
				pwd_client_id_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(
						Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(client_id_param_value), QueryConstants.EQUAL));

			}

			if (client_secret_param_value != null && !(client_secret_param_value.isEmpty())) {
				pwd_client_secret_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(
						Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(client_secret_param_value), QueryConstants.EQUAL));

			}

			if (signin_email_param_value != null && !(signin_email_param_value.isEmpty())) {
				pwd_signin_mailID_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(
						Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(signin_email_param_value), QueryConstants.EQUAL));
			}

			// Only the access token is required at this point. Missing refresh token, client or
			// sign-in rows show up later as exceptions inside the refresh or meeting blocks. The
			// wording of the failure depends on whether the current user has the SDAdmin role.
			if (pwd_access_token_row == null || pwd_access_token_row.get("DOMAINPASSWORD") == null
					|| pwd_access_token_row.get("DOMAINPASSWORD").equals("")) {
				respValue.put("status", "failure");
				if (serviceDeskUtil.isUserContainsRole("SDAdmin")) {
					respValue.put("message", bnd.getString("sdp.msp.zoom.error.configurezoom"));
				} else {
					respValue.put("message", bnd.getString("sdp.msp.zoom.error.notconfiguredcontactadmin"));
				}
				out.print(respValue);
				out.close();
				return null;
			}

			Row expires_at_row = dObject.getRow("ZoomIntegration",
					new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "expires_at", QueryConstants.LIKE));
			Row invitation_subject_row = dObject.getRow("ZoomIntegration", new Criteria(
					Column.getColumn("ZoomIntegration", "PARAMETER"), "invitation_subject", QueryConstants.LIKE));
			Row invitation_description_row = dObject.getRow("ZoomIntegration", new Criteria(
					Column.getColumn("ZoomIntegration", "PARAMETER"), "invitation_description", QueryConstants.LIKE));

			// expires_at is kept as text holding epoch milliseconds and is compared with the
			// current time to decide whether to refresh.
			long expires_at = Long.parseLong((String) expires_at_row.get("PARAMVALUE"));

			// Checking for expiration of access_token or not
			if (System.currentTimeMillis() > expires_at) {
				// This is a refresh_token grant: the stored refresh token and client id go in a
				// form body, and the client id and secret are joined as "id:secret" and
				// Base64-encoded for the Basic Authorization header. The token endpoint can be
				// overridden by the zoom.token.url setting.
				try {
					String postUrl = ServerStartup.getSetting("zoom.token.url", "https://zoom.us/oauth/token");
					HttpPost post = new HttpPost(postUrl);

					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("grant_type", "refresh_token"));
					params.add(new BasicNameValuePair("refresh_token",
							(String) pwd_refresh_token_row.get("DOMAINPASSWORD")));
					params.add(new BasicNameValuePair("client_id", (String) pwd_client_id_row.get("DOMAINPASSWORD")));

					String token = pwd_client_id_row.get("DOMAINPASSWORD") + ":"
							+ pwd_client_secret_row.get("DOMAINPASSWORD");

					post.addHeader("Authorization",
							"Basic "
									+ Base64.getEncoder().encodeToString((token.getBytes())));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
					post.setEntity(entity);

					CloseableHttpClient httpClient = HttpClientBuilder.create().build();

					HttpResponse httpResponse = httpClient.execute(post);
					String resp = EntityUtils.toString(httpResponse.getEntity());
					httpClient.close();

					JSONObject responseJSON = new JSONObject(resp);

					// An error reply from the token endpoint carries an "error" field, whose value
					// is appended to the localized RefreshingToken message, and nothing is saved.
					if (responseJSON.has("error")) {
						String error = responseJSON.getString("error");
						respValue.put("status", "failure");
						respValue.put("message", bnd.getString("sdp.msp.remote.error.RefreshingToken") + error);
						out.print(respValue);
						out.close();
						return null;
					}

					// expires_in is in seconds, so it is scaled to milliseconds and added to now.
					// For example, 3600 becomes now plus 3,600,000 ms.
					expires_at = new Long(responseJSON.getInt("expires_in")) * 1000 + System.currentTimeMillis();
					// The returned rows replace the local ones, which makes the meeting request
					// below send the new access token and not the expired one.
					pwd_access_token_row = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE",
							responseJSON.getString("access_token"), oldPwdDObject, newPwdDObject, access_token_row,
							dObject);
					pwd_refresh_token_row = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE",
							responseJSON.getString("refresh_token"), oldPwdDObject, newPwdDObject, refresh_token_row,
							dObject);
					expires_at_row.set("PARAMVALUE", expires_at);

					oldPwdDObject.updateRow(pwd_access_token_row);
					oldPwdDObject.updateRow(pwd_refresh_token_row);
					dObject.updateRow(expires_at_row);

					// The new rows are added when newPwdDObject received any; otherwise the
					// updated old rows are saved. The ZoomIntegration object is saved in both
					// cases to keep the new expiry.
					if (newPwdDObject != null && !newPwdDObject.isEmpty()) {
						ResourcesUtil.getInstance().add(newPwdDObject);
					} else {
						ResourcesUtil.getInstance().update(oldPwdDObject);
					}
					
					ResourcesUtil.getInstance().update(dObject);
					
					List tables = new ArrayList();
					tables.add("ZoomIntegration"); 
					// Marks the integration as present in the cache, keyed to the ZoomIntegration
					// table.
					SDCacheUtil.addToCache("IS_ZOOM_INTEGRATED", Boolean.TRUE, tables);

				} catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
					respValue.put("status", "failure");
					respValue.put("message", bnd.getString("sdp.msp.remote.exception.RefreshingToken"));
					out.print(respValue);
					out.close();
					return null;
				}
			}

			try {

				// A subject longer than 200 characters is cut to 195 characters plus "...". For
				// example, 250 characters become 198. A missing reqSubject throws here and is
				// reported with the CreatingSession exception message.
				String subject = request.getParameter("reqSubject");
				if (subject.length() > 200) {
					subject = subject.substring(0, Math.min(subject.length(), 195)) + "...";
				}

				StringBuffer resp = new StringBuffer();
				// The meeting endpoint is the zoom.users.url setting followed by the stored
				// sign-in email and "/meetings", so meetings are created under that account.
				HttpURLConnection connection = (HttpURLConnection) new URL(
						ServerStartup.getSetting("zoom.users.url", "https://api.zoom.us/v2/users/") + (pwd_signin_mailID_row.get("DOMAINPASSWORD") + "/meetings")).openConnection();
				connection.setRequestMethod("POST");

				connection.setDoOutput(true);
				connection.setRequestProperty("User-Agent", "Zoom-api-Jwt-Request");
				connection.setRequestProperty("content-type", "application/json");
				connection.setRequestProperty("Authorization",
						"Bearer " + pwd_access_token_row.get("DOMAINPASSWORD"));

				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// JSONObject.quote escapes the subject so that quotes or backslashes in it cannot
				// break the hand-built JSON body. Host and participant video are both switched on.
				writer.write("{\"topic\":" + JSONObject.quote(subject)
						+ ",\"type\":1,\"settings\":{\"host_video\": \"true\",\"participant_video\": \"true\"}}");
				writer.flush();
				writer.close();

				// HttpURLConnection throws here when Zoom answers with an HTTP error status, so
				// such replies reach the catch below instead of the "error" check.
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String output;

				while ((output = in.readLine()) != null) {
					resp.append(output);
				}

				JSONObject responseJSON = new JSONObject(resp.toString());

				if (responseJSON.has("error")) {
					String error = responseJSON.getString("error");
					respValue.put("status", "failure");
					respValue.put("message", bnd.getString("sdp.msp.remote.error.CreatingSession") + error);
					out.print(respValue);
					out.close();
					return null;
				}

				Long loggedUserID = serviceDeskUtil.getUserId();

				// start_url is the host link that is returned to the caller on success.
				String techURL = responseJSON.getString("start_url");
				responseJSON.getString("join_url");

				// Failures while mailing or writing history are reported with the exception's own
				// message, not a localized one. The mail is sent first, so a later history failure
				// still leaves the invitation delivered.
				try {
					String description = (String) invitation_description_row.get("PARAMVALUE");
					sendInvitation(request.getParameter("targetEmail"), (String) invitation_subject_row.get("PARAMVALUE"), description, responseJSON, loggedUserID);
										
					// woID must be a numeric parameter, because Long.parseLong fails on null or
					// non-numeric text. The HISTORYID of the new WorkOrderHistory row links the
					// diff written next.
					Long historyID = (Long) WorkOrderUtil.getInstance()
							.addWOHistory(loggedUserID, Long.parseLong(request.getParameter("woID")),
									"ZOOM_MEETING")
							.getRow("WorkOrderHistory").get("HISTORYID");

					// Stores the Zoom meeting id against the history entry so the meeting can be
					// traced from the work order.
					WorkOrderUtil.getInstance().addWOHistoryDiff(historyID, "ZOOM_MEETING_ID",
							String.valueOf(responseJSON.getLong("id")));

				} catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
					respValue.put("status", "failure");
					respValue.put("message", e.getMessage());
					out.print(respValue);
					out.close();
					return null;
				}

				// On success the message field carries the host start URL and not a text message.
				respValue.put("status", "success");
				respValue.put("message", techURL);
				out.print(respValue);
				out.close();

			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				respValue.put("status", "failure");
				respValue.put("message", bnd.getString("sdp.msp.remote.exception.CreatingSession"));
				out.print(respValue);
				out.close();
				return null;
			}

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			respValue.put("status", "failure");
			respValue.put("message", bnd.getString("sdp.msp.remote.exception.Exception"));
			out.print(respValue);
			out.close();
			return null;
		}

		// Reached only after the success reply has been written, since every other path has
		// already returned.
		return null;
	}

	/**
	 * Sends invitation
	 *
	 * @param toAddress 
	 * 			  the recipient email id
	 * @param title
	 * 			  the mail title
	 * @param content
	 * 			  the email message
	 * @param responseJSON
	 * 			  the response data from Zoom API
	 * @param loggedUserID
	 * 			  the logged in userID
	 * @throws Exception 
	 */
	private void sendInvitation(String toAddress, String title, String content, JSONObject responseJSON, Long loggedUserID) throws Exception {
		// Each placeholder is replaced from the meeting JSON. getString or getLong throws when a
		// field such as password is absent, and the caller reports that as a failure. A null
		// template also throws here.
		content = content.replace("$$join_url$$", responseJSON.getString("join_url"));
		content = content.replace("$$topic$$", responseJSON.getString("topic"));
		content = content.replace("$$meeting_id$$", String.valueOf(responseJSON.getLong("id")));
		content = content.replace("$$meeting_password$$", responseJSON.getString("password"));
		content = content.replace("$$sender$$", ServiceDeskUtil.getInstance().getUserName(loggedUserID));
		// The sender's signature is converted by getModifiedDescForHTMLArea before being put into
		// the body.
		content = content.replace("$$email_signature$$", ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(ServiceDeskUtil.getUserSignature(loggedUserID.toString())));
		
		OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(title).setDescription(content);
		// Inline icons are only attached when HTML notifications are enabled and the filled
		// content references their cid names. The image files are resolved under the server root
		// directory.
		if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
			HashMap inlineAttachments = null;
			
			if(content.indexOf("cid:AnnounceIcn") > 0 || content.indexOf("cid:SolnIcn") > 0) {
					inlineAttachments = new HashMap();
					String rootPath = SDDataManager.getInstance().getRootDir();
					if(content.indexOf("cid:AnnounceIcn") > 0) {
						inlineAttachments.put("AnnounceIcn", rootPath.concat("webapps/ROOT/images/search-annuncmnt-icn.png"));
					}
					if(content.indexOf("cid:SolnIcn") > 0) {
						inlineAttachments.put("SolnIcn", rootPath.concat("webapps/ROOT/images/search-solutin-icn.png"));
					}
				logger.log(Level.FINE, "inlineAttachments:: {0}" , inlineAttachments);
			}
			// inlineAttachments stays null when the content references neither icon, and the mail
			// is still marked as HTML.
			mailBuilder.setInlineAttachments(inlineAttachments).setContentType("text/html");
		}
		OutgoingMail mail = mailBuilder.build();
		// Delivery is handed to the shared notification factory, and any exception it throws goes
		// back to execute.
		NotificationFactory.getInstance().sendMail(mail);
		
	}
}
