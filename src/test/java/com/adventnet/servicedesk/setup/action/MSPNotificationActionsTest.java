package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;

import org.junit.Test;

/** The default notification settings, notification templates and definitions, and reply templates. */
public class MSPNotificationActionsTest extends WebTestBase {

	/** The account's own copy of the notification. */
	private static Row accountNotification(String type, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] {"NOTIFICATIONCONTENTID"},
				new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
		return DataAccessUtil.getInstance().get(query).getRow("NotificationContent");
	}

	private static Object enabled(String type) throws Exception {
		return DBUtilities.getInstance().getResultObject("NotificationContent",
				new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL), "ISENABLED");
	}

	@Test
	public void defaultSettingsAreShownAndSavedForEveryAccount() throws Exception {
		assertTrue(get("/DefaultConfig.do", "administrator").body().contains("SalesRepInfo_E-Mail"));
		HttpResponse<String> response = post("/DefaultConfig.do",
				"mode=save&submit=Save&emailReqOnUpdate=on&salesRepEmailReqOnAdd=on", "administrator");
		assertTrue(response.body(), response.body().contains("The notification settings have been saved."));
		assertEquals(true, accountNotification("RequesterUpdate_E-Mail", 2L).get("ISENABLED"));
		assertEquals(false, accountNotification("RequesterAck_E-Mail", 2L).get("ISENABLED"));
		assertEquals(false, accountNotification("RequesterAck_E-Mail", null).get("ISENABLED"));
		assertEquals(true, enabled("SalesRepAck_E-Mail"));
		assertEquals(false, enabled("SalesRepUpdate_E-Mail"));
	}

	@Test
	public void anAccountScopedTemplateListsItsAccountsAndOpensTheAccountsCopy() throws Exception {
		MSPDeskUtil.getInstance().updateNotificationStatus(new String[] {"RequesterInfo_E-Mail"}, new Object[] {0L}, "bulkassociate");
		post("/NotificationConfiguration.do", "mode=update&notifType=RequesterInfo_E-Mail&accountId=2&subject=Info+for+Sample&content=x",
				"administrator");
		String page = get("/NotificationConfiguration.do?notifType=RequesterInfo_E-Mail&accountId=2", "administrator").body();
		assertTrue(page, page.contains(">All Accounts<") && page.contains(">Sample Account<"));
		assertTrue(page, page.contains("value=\"Info for Sample\""));
		assertEquals("Request ##$RequestId## : $Subject", accountNotification("RequesterInfo_E-Mail", 1L).get("SUBJECT"));
	}

	@Test
	public void anAccountContractNotificationIsUpdatedAndCancelledBackToTheContracts() throws Exception {
		HttpResponse<String> response = post("/NotificationConfiguration.do",
				"mode=update&notifType=Usage_Limit_Notify&subject=Hours+used&content=Renew", "administrator");
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().endsWith("/AccountContract.do?mode=listView"));
		assertEquals("Hours used", DBUtilities.getInstance().getResultObject("NotificationContent",
				new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Usage_Limit_Notify", QueryConstants.EQUAL), "SUBJECT"));

		response = post("/NotificationDef.do", "mode=cancel&notifType=Usage_Limit_Notify", "administrator");
		assertTrue(response.headers().firstValue("Location").get().endsWith("/AccountContract.do?mode=listView"));
		assertEquals(403, get("/NotificationDef.do?mode=cancel&notifType=Usage_Limit_Notify", "administrator").statusCode());
	}

	@Test
	public void aReplyTemplateOffersTheAccountNameAfterTheFirstPlaceholder() throws Exception {
		String page = get("/ReplyTemplate.do?mode=new", "administrator").body();
		int requester = page.indexOf("$RequesterName");
		int account = page.indexOf("$AccountName");
		assertTrue(page, requester > 0 && account > requester && account < page.indexOf("$RequestId"));
	}
}
