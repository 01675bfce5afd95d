/*
 * Tests the MSP behaviour of the util: notices split by the recipients' accounts, per-account
 * sender names, CAB lists and scope, and account restriction of problem lists. Each test picks its
 * acting user through as, and rows come from the KbaseData helpers, whose unique names keep tests
 * apart.
 */
package com.adventnet.servicedesk.common;

import static com.adventnet.servicedesk.kbase.KbaseData.*;
import static org.junit.Assert.*;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.WebTestBase;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.lang.reflect.Proxy;
import java.util.*;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/** The MSP rules through ProblemAndChangeUtil.getInstance(). */
public class MSPProblemAndChangeUtilTest extends WebTestBase {
	/**
	 * Both thread locals are cleared after each test, since a value left set would change the next
	 * test's user or account.
	 */
	@After
	public void end() {
		MSPThreadLocal.set(null);
		AccountThreadLocal.setAccountId(null);
	}

	/**
	 * The proxy answers a call whose first argument is "USER_ID" with userId and every other call
	 * with null; it is stored under key "15" in MSPThreadLocal.
	 */
	private static MSPProblemAndChangeUtil as(long userId) throws Exception {
		MSPThreadLocal.set(new HashMap(Map.of("15", Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (p, m, a) -> "USER_ID".equals(a == null ? null : a[0]) ? userId : null))));
		return (MSPProblemAndChangeUtil) ProblemAndChangeUtil.getInstance();
	}

	private static long problem(long account) throws Exception {
		long id = sql("INSERT INTO Problem (TITLE) VALUES ('p')");
		sql("INSERT INTO ProblemAccountMapping VALUES (?, ?)", id, account);
		return id;
	}

	private static String mailOf(long account) throws Exception {
		String login = unique("pc").replace(" ", "");
		user(login, "Requester", account);
		return login + "@kb.example";
	}

	private static Set ids(Column col, Criteria c) throws Exception {
		return new HashSet(DBUtilities.getInstance().getResultVector(col.getTableAlias(), c, col.getColumnName()));
	}

	/**
	 * No criteria is set on the update; the tests write true and set false again right after
	 * reading.
	 */
	private static void defaultCAB(String value) throws Exception {
		UpdateQueryImpl q = new UpdateQueryImpl("ChangeConfigurations");
		q.setUpdateColumn("PARAMVALUE", value);
		ResourcesUtil.getInstance().update(q);
	}

	@Test
	public void noticesSplitPerAccount() throws Exception {
		String a = mailOf(1), b = mailOf(2), c = mailOf(1), t = unique("pc"), cc = "cc@kb.example", n = "PR_NOT_GNRL_REQ";
		ServiceDeskUtil.addOrUpdateGlobalConfig("MSPSettings", "SHOW_MSP_PROBLEMS", "true");
		try {
			as(1).sendNotification(problem(1), a + "," + b + "," + c, t, "x", 1L, cc, n, "Problem", "Mail");
			as(1).sendNotification(problem(1), a + "," + b, t + "S", "x", 1L, cc, n, "Problem", "SMS");
		} finally {
			ServiceDeskUtil.addOrUpdateGlobalConfig("MSPSettings", "SHOW_MSP_PROBLEMS", "false");
		}
		Set<String> sent = new HashSet<>();
		for (MimeMessage m : mail.getReceivedMessagesForDomain("kb.example")) {
			if (m.getSubject().startsWith(t))
				sent.add(m.getSubject() + ":" + m.getHeader("To", ",") + ":" + m.getHeader("Cc", ","));
		}
		// a and c belong to account 1 and b to account 2: the mail splits into one message to a
		// and c with the Cc and one to b without it, while the SMS stays one message with the Cc.
		assertEquals(Set.of(t + ":" + a + ", " + c + ":" + cc, t + ":" + b + ":null", t + "S:" + a + ", " + b + ":" + cc), sent);
	}

	@Test
	public void noticesCarryTheSenderNameOfTheProblemsAccount() throws Exception {
		long account = account("pc")[0];
		sql("INSERT INTO OutgoingMailServer (ACCOUNTID, SERVERNAME, SENDERNAME) VALUES (?, 'smtp', 'PC Desk')", account);
		String t = unique("pc");
		as(1).sendNotification(problem(account), mailOf(account), t, "x", 1L, null, "PR_NOT_GNRL_REQ", "Problem", "Mail");
		String from = null;
		for (MimeMessage m : mail.getReceivedMessagesForDomain("kb.example")) {
			// Keeps the personal name of the last message with subject t, which must be the
			// SENDERNAME of the problem account's mail server.
			from = t.equals(m.getSubject()) ? ((InternetAddress) m.getFrom()[0]).getPersonal() : from;
		}
		assertEquals("PC Desk", from);
	}

	@Test
	public void accountCABsAndScope() throws Exception {
		long account = account("pc")[0], own = sql("INSERT INTO CAB (CABNAME) VALUES ('a')"), msp = sql("INSERT INTO CAB (CABNAME) VALUES ('m')");
		sql("INSERT INTO CABAccountMapping VALUES (?, ?), (?, 1)", own, account, msp);
		MSPProblemAndChangeUtil util = as(1);
		assertEquals(List.of(own), util.getAccountCABs(account));
		defaultCAB("true");
		List cabs = util.getAccountCABs(account);
		// The setting goes back to false before the assertion, so a failure cannot leave it on.
		defaultCAB("false");
		assertTrue(cabs.containsAll(List.of(own, msp)));
		Column org = Column.getColumn("CABAccountMapping", "ORGID");
		// User 1's scope covers account 1 and the new account; a requester of the new account is
		// scoped to it alone.
		assertTrue(ids(org, util.getCABScopeCriteria()).containsAll(List.of(1L, account)));
		assertEquals(Set.of(account), ids(org, as(user(unique("pc"), "Requester", account)).getCABScopeCriteria()));
	}

	@Test
	public void accountsAndProblemListRestriction() throws Exception {
		MSPProblemAndChangeUtil util = as(1);
		long change = sql("INSERT INTO ChangeDetails (TITLE) VALUES ('c')");
		assertNull(util.getChangeAccountID(change));
		sql("INSERT INTO ChangeAccountMapping VALUES (?, 2)", change);
		assertEquals((Long) 2L, util.getChangeAccountID(change));
		long[] account = account("pc");
		Column org = Column.getColumn("AccountDefinition", "ORG_ID");
		List<Entity> path = List.of(Entity.getByName("problem"), Entity.getByName("account"));
		// Both navigations go from a problem to its account; msp starts at a problem of account 1,
		// other at one of account 2.
		NavigationInfo msp = new NavigationInfo(path, Arrays.asList(problem(1), null), null), other = new NavigationInfo(path, Arrays.asList(problem(2), null), null);
		// User 1 gets no restriction for the other problem: the null criteria comes back
		// unchanged.
		assertNull(util.appendAccountRestrictionCriteria(null, other, org));
		MSPProblemAndChangeUtil tech = as(user(unique("pc"), "Technician", account[1]));
		// A technician of the new account's site is held to that account for the account 1
		// problem, but to account 2 for the other.
		assertEquals(Set.of(account[0]), ids(org, tech.appendAccountRestrictionCriteria(null, msp, org)));
		assertEquals(Set.of(2L), ids(org, tech.appendAccountRestrictionCriteria(null, other, org)));
		AccountThreadLocal.setAccountId(account[0]);
		// With the account thread local set, a requester of account 2 is held to the thread-local
		// account.
		assertEquals(Set.of(account[0]), ids(org, as(user(unique("pc"), "Requester", 2L)).appendAccountRestrictionCriteria(null, msp, org)));
	}
}
