/*
 * Runs the scheduled account contract notification task against contracts of account 2 placed
 * around the current time and checks the mails it sends to one address. The test first saves the
 * pre-expiry, post-expiry and usage-limit templates, then adds five contracts and a worklog. It
 * runs the task twice and expects five distinct subjects and exactly five messages, so no mail is
 * sent twice. Only the usage mail body may carry hours, and the contract that ended one day ago
 * must be Expired afterwards.
 */
package com.adventnet.mspdesk.task;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

import javax.mail.Message;

import org.junit.Test;

public class AccountContractNotificationTaskTest extends WebTestBase {
	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	private static final String TO = "contracts@bills.example";

	/**
	 * Builds column and value pairs for an active or upcoming contract of account 2 that notifies
	 * TO, appends the extra pairs, inserts the row and returns the generated CONTRACTID. For
	 * example, passing "NOTIFYBEFOREDAYS", 5 turns the 12 base elements into 14.
	 */
	private static Object contract(String name, String status, long from, long to, Object... more) throws Exception {
		Object[] columns = {"CONTRACTNAME", name, "ACCOUNTID", 2L, "STATUS", status, "FROMDATE", from, "TODATE", to, "NOTIFYTO", TO};
		Object[] all = Arrays.copyOf(columns, columns.length + more.length);
		System.arraycopy(more, 0, all, columns.length, more.length);
		return TestRows.add("AccountContract", all).get("CONTRACTID");
	}

	/**
	 * A TreeSet makes the comparison ignore order and collapses repeats, which is why the message
	 * count is also checked separately.
	 */
	private static TreeSet<String> subjects() throws Exception {
		TreeSet<String> subjects = new TreeSet<String>();
		for (Message message : mail.getReceivedMessagesForDomain("bills.example")) {
			subjects.add(message.getSubject());
		}
		return subjects;
	}

	@Test
	public void dueNotificationsAreMailedOnceFromTheSavedTemplates() throws Exception {
		post("/NotificationConfiguration.do", "mode=update&notifType=Acc_Cont_Pre_Notify&subject=$ContractName+of+$AccountName+ends+$ExpiryDate&content=Renew", "administrator");
		post("/NotificationConfiguration.do", "mode=update&notifType=Acc_Cont_Post_Notify&subject=$ContractName+ended+$ExpiryDate&content=Ended", "administrator");
		post("/NotificationConfiguration.do", "mode=update&notifType=Usage_Limit_Notify&subject=$ContractName+used&content=$UsedHours+of+$AllowedHours+hours", "administrator");
		long now = System.currentTimeMillis();
		// Soon ends in 4 days, inside its 5-day window, so it gets the pre-expiry mail. Later ends
		// in 6 days, outside the window, so it gets none.
		contract("Soon", "Active", now - 30 * DAY, now + 4 * DAY, "NOTIFYBEFOREDAYS", 5);
		contract("Later", "Active", now - 30 * DAY, now + 6 * DAY, "NOTIFYBEFOREDAYS", 5);
		// Ended ended 3 days ago with 2 after-days and is the only contract that gets the saved
		// post-expiry subject. Just ended, 1 day ago, gets only the "Bill of contract" mail that
		// the expected set also lists for Ended.
		contract("Ended", "Active", now - 30 * DAY, now - 3 * DAY, "NOTIFYAFTERDAYS", 2);
		contract("Just ended", "Active", now - 30 * DAY, now - DAY, "NOTIFYAFTERDAYS", 2);
		// The contract allows 1 hour, and the linked worklog spends 2 * 3600000 ms = 2 hours, so
		// the usage mail reads "2 of 1 hours".
		Object used = contract("Hours", "Upcoming", now - DAY, now + 30 * DAY, "ALLOWEDHOURS", 1L);
		Object worklog = TestRows.add("ChargesTable", "TIMESPENT", 2 * 3600000L).get("CHARGEID");
		TestRows.add("WorklogToContract", "CHARGEID", worklog, "CONTRACTID", used);

		Scheduler.getInstance().executeNow("AccountContractNotification");
		// The second run must add no mail. The count of 5 below checks this.
		Scheduler.getInstance().executeNow("AccountContractNotification");

		// Expiry dates in the subjects are expected as long English dates of the contract end
		// times.
		DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
		assertEquals(new TreeSet<String>(Arrays.asList("Bill of contract Ended of Sample Account", "Bill of contract Just ended of Sample Account",
				"Ended ended " + format.format(new Date(now - 3 * DAY)), "Hours used",
				"Soon of Sample Account ends " + format.format(new Date(now + 4 * DAY)))), subjects());
		assertEquals(5, mail.getReceivedMessagesForDomain("bills.example").length);
		for (Message message : mail.getReceivedMessagesForDomain("bills.example")) {
			assertEquals(message.getSubject().equals("Hours used"), GreenMailUtil.getBody(message).contains("2 of 1 hours"));
		}
		assertEquals("Expired", DBUtilities.getInstance().getResultObject("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "CONTRACTNAME"), "Just ended", QueryConstants.EQUAL), "STATUS"));
	}
}
