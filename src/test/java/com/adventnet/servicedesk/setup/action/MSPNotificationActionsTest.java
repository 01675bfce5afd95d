/*
 * Tests the default notification settings page, the notification template pages and their account
 * scoping, the contract notification's redirects, and the placeholders offered by a new reply
 * template. Every call runs as the administrator, and the checks read the rendered pages and
 * headers. The second test carries one session across two calls so the account picked on the first
 * call is the one saved on the second.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;

import org.junit.Test;

/** The default notification settings, notification templates and definitions, and reply templates. */
public class MSPNotificationActionsTest extends WebTestBase {
	/**
	 * Prefix of a template page URL; each call appends the notification type, and sometimes an
	 * account id.
	 */
	private static final String TEMPLATE = "/NotificationConfiguration.do?notifType=";

	@Test
	public void defaultSettingsAreShownAndSavedForEveryAccount() throws Exception {
		assertTrue(get("/DefaultConfig.do", "administrator").body().contains("SalesRepInfo_E-Mail"));
		// Only the checked boxes are posted. Types not posted read as off afterwards, and the two
		// posted ones turn on the requester update mail and the sales-rep acknowledgement mail.
		HttpResponse<String> response = post("/DefaultConfig.do", "mode=save&submit=Save&emailReqOnUpdate=on&salesRepEmailReqOnAdd=on", "administrator");
		assertTrue(response.body(), response.body().contains("The notification settings have been saved."));
		// After the save, the update template lists the sample account and the acknowledgement
		// template does not.
		assertTrue(get(TEMPLATE + "RequesterUpdate_E-Mail", "administrator").body().contains(">Sample Account<"));
		assertFalse(get(TEMPLATE + "RequesterAck_E-Mail", "administrator").body().contains(">Sample Account<"));
		String page = get("/DefaultConfig.do", "administrator").body();
		assertTrue(page, page.contains("RequesterAck_E-Mail</td><td>off") && page.contains("SalesRepAck_E-Mail</td><td>on")
				&& page.contains("SalesRepUpdate_E-Mail</td><td>off"));
	}

	@Test
	public void theAccountChosenOnThePageIsTheOneWhoseSettingsAreSaved() throws Exception {
		// persistentAccountId=7000 picks the account for the session that the response's
		// Set-Cookie opens.
		String cookie = get("/DefaultConfig.do?persistentAccountId=7000", "administrator").headers().firstValue("Set-Cookie").get();
		// The regex keeps what lies between "JSESSIONID=" and the first ';', so "JSESSIONID=abc;
		// Path=/" gives "abc". Passing it as ;jsessionid makes the save run in the session where
		// account 7000 was picked.
		post("/DefaultConfig.do;jsessionid=" + cookie.replaceAll("JSESSIONID=([^;]*).*", "$1"), "mode=save&submit=Save&emailShareUser=on", "administrator");
		String page = get(TEMPLATE + "Share_User_E-Mail", "administrator").body();
		assertTrue(page, page.contains(">Northwind Traders<") && !page.contains(">Sample Account<"));
	}

	@Test
	public void anAccountScopedTemplateListsItsAccountsAndOpensTheAccountsCopy() throws Exception {
		// Sets the status of the requester info template to 0 in bulk before account 2 gets its
		// own copy.
		MSPDeskUtil.getInstance().updateNotificationStatus(new String[] {"RequesterInfo_E-Mail"}, new Object[] {0L}, "bulkassociate");
		// mode=update with accountId=2 stores a subject only for account 2.
		post(TEMPLATE + "RequesterInfo_E-Mail", "mode=update&accountId=2&subject=Info+for+Sample&content=x", "administrator");
		String page = get(TEMPLATE + "RequesterInfo_E-Mail&accountId=2", "administrator").body();
		assertTrue(page, page.contains(">All Accounts<") && page.contains(">Sample Account<") && page.contains("value=\"Info for Sample\""));
		// Account 1 still opens the template without account 2's subject.
		assertFalse(get(TEMPLATE + "RequesterInfo_E-Mail&accountId=1", "administrator").body().contains("Info for Sample"));
	}

	@Test
	public void anAccountContractNotificationIsUpdatedAndCancelledBackToTheContracts() throws Exception {
		// Saving the contract usage notification redirects to the contract list instead of the
		// template page.
		HttpResponse<String> response = post(TEMPLATE + "Usage_Limit_Notify", "mode=update&subject=Hours+used&content=Renew", "administrator");
		assertTrue(response.headers().firstValue("Location").get().endsWith("/AccountContract.do?mode=listView"));
		assertTrue(get(TEMPLATE + "Usage_Limit_Notify", "administrator").body().contains("value=\"Hours used\""));
		// The contract list follows persistentAccountId: account 2 shows only its own contract,
		// and account 7000 shows its own.
		String contracts = get("/AccountContract.do?mode=listView&persistentAccountId=2", "administrator").body();
		assertTrue(contracts, contracts.contains("<td>Sample Onsite</td><td>Hourly Support</td><td>Standard Rate</td>") && !contracts.contains("Northwind"));
		assertTrue(get("/AccountContract.do?mode=listView&persistentAccountId=7000", "administrator").body().contains("<td>Northwind Support</td>"));
		// A posted cancel redirects back to the contract list. The same cancel sent by GET is
		// answered with 403.
		response = post("/NotificationDef.do", "mode=cancel&notifType=Usage_Limit_Notify", "administrator");
		assertTrue(response.headers().firstValue("Location").get().endsWith("/AccountContract.do?mode=listView"));
		assertEquals(403, get("/NotificationDef.do?mode=cancel&notifType=Usage_Limit_Notify", "administrator").statusCode());
	}

	@Test
	public void aReplyTemplateOffersTheAccountNameAfterTheFirstPlaceholder() throws Exception {
		String page = get("/ReplyTemplate.do?mode=new", "administrator").body();
		// indexOf > 0 requires $RequesterName to be present. $AccountName must then fall after it
		// and before $RequestId.
		int account = page.indexOf("$AccountName");
		assertTrue(page, page.indexOf("$RequesterName") > 0 && account > page.indexOf("$RequesterName") && account < page.indexOf("$RequestId"));
	}
}
