package com.adventnet.mspdesk.task;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import java.util.Arrays;
import java.util.TreeSet;

import javax.mail.Message;

import org.junit.Test;

public class AccountContractNotificationTaskTest extends WebTestBase {
	private static final long DAY = 86400000L;
	private static final String TO = "contracts@task6.example";

	private static Object contract(String name, String status, long from, long to, Object... more) throws Exception {
		Object[] columns = {"CONTRACTNAME", name, "ACCOUNTID", 2L, "STATUS", status, "FROMDATE", from, "TODATE", to, "NOTIFYTO", TO};
		Object[] all = Arrays.copyOf(columns, columns.length + more.length);
		System.arraycopy(more, 0, all, columns.length, more.length);
		return TestRows.add("AccountContract", all).get("CONTRACTID");
	}

	private static TreeSet<String> subjects() throws Exception {
		TreeSet<String> subjects = new TreeSet<String>();
		for (Message message : mail.getReceivedMessagesForDomain("task6.example")) {
			subjects.add(message.getSubject());
		}
		return subjects;
	}

	@Test
	public void dueNotificationsAreMailedOnce() throws Exception {
		long now = System.currentTimeMillis();
		contract("N6 Soon", "Active", now - 30 * DAY, now + 4 * DAY, "NOTIFYBEFOREDAYS", 5);
		contract("N6 Later", "Active", now - 30 * DAY, now + 6 * DAY, "NOTIFYBEFOREDAYS", 5);
		contract("N6 Ended", "Active", now - 30 * DAY, now - 3 * DAY, "NOTIFYAFTERDAYS", 2);
		contract("N6 Just ended", "Active", now - 30 * DAY, now - DAY, "NOTIFYAFTERDAYS", 2);
		Object used = contract("N6 Used", "Upcoming", now - DAY, now + 30 * DAY, "ALLOWEDHOURS", 1L);
		Object worklog = TestRows.add("ChargesTable", "TIMESPENT", 2 * 3600000L).get("CHARGEID");
		TestRows.add("WorklogToContract", "CHARGEID", worklog, "CONTRACTID", used);

		Scheduler.getInstance().executeNow("AccountContractNotification");
		Scheduler.getInstance().executeNow("AccountContractNotification");

		String ended = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, java.util.Locale.ENGLISH).format(new java.util.Date(now - 3 * DAY));
		assertEquals(new TreeSet<String>(Arrays.asList("Bill of contract N6 Ended of Sample Account", "Bill of contract N6 Just ended of Sample Account",
				"Contract N6 Ended of Sample Account expired on " + ended, "Contract N6 Used of Sample Account has reached its usage limit",
				"Contract N6 Soon of Sample Account expires on " + java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, java.util.Locale.ENGLISH)
						.format(new java.util.Date(now + 4 * DAY)))), subjects());
		assertEquals(5, mail.getReceivedMessagesForDomain("task6.example").length);
		assertEquals("Expired", DBUtilities.getInstance().getResultObject("AccountContract",
				new Criteria(Column.getColumn("AccountContract", "CONTRACTNAME"), "N6 Just ended", 0), "STATUS"));
	}
}
