/*
 * Checks the knowledge base permission rules as they are read per request. A @Before creates an
 * account and two solutions, and maps only published to the super group of account[0], so
 * unpublished has no account mapping. as() fills the MSPThreadLocal map the permission code reads:
 * a proxied request under key "15" and, if given, a view-all flag under key "14". The @After
 * clears that map so no request context carries into the next test. Each test builds technicians
 * with different role sets and asserts which view, edit and forward checks pass.
 */
package com.adventnet.servicedesk.kbase.util;

import static com.adventnet.servicedesk.kbase.KbaseData.*;
import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.WebTestBase;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The permissions as the knowledge base pages ask them, through SolutionPermissionUtil.getInstance(). */
public class MSPSolutionPermissionUtilTest extends WebTestBase {
	private long[] account;
	private long published;
	private long unpublished;

	@Before
	public void publishOneSolutionToAnAccount() throws Exception {
		account = account("KB permission");
		// Each call creates its own topic and solution, and index 1 of the returned array is used
		// as the solution id.
		published = topicWithSolution("KB permission")[1];
		unpublished = topicWithSolution("KB permission")[1];
		sql("INSERT INTO SolutionUGMapping (SOLUTIONID, USERGROUPID) VALUES (?, ?)", published,
				MSPUserGroupUtil.getInstance().getSuperGroup(account[0]));
	}

	@After
	public void endRequest() {
		MSPThreadLocal.set(null);
	}

	/** The permissions of the user, in the context the front controller gives a request. */
	private static MSPSolutionPermissionUtil as(long userId, Boolean viewAll) throws Exception {
		// The proxy answers getAttribute("USER_ID") with the boxed userId and returns null for
		// every other call. A request method with a primitive return type would therefore fail on
		// unboxing.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, args) -> "getAttribute".equals(method.getName()) && "USER_ID".equals(args[0]) ? userId : null);
		HashMap context = new HashMap();
		context.put("15", request);
		// Leaving key "14" out makes the view-all decision fall back to the user's roles, which
		// the second test relies on.
		if (viewAll != null) {
			context.put("14", viewAll);
		}
		MSPThreadLocal.set(context);
		// The cast holds only if getInstance() returns the MSP subclass in this setup.
		return (MSPSolutionPermissionUtil) SolutionPermissionUtil.getInstance();
	}

	private long technician(String... roles) throws Exception {
		// account[1] is passed through to user() unchanged, and unique() keeps repeated calls from
		// clashing on the login name.
		return user(unique("kbtech"), "Technician", account[1], roles);
	}

	@Test
	public void scopedTechniciansMayUseOnlyTheirAccountsSolutions() throws Exception {
		MSPSolutionPermissionUtil util = as(technician("ViewSolutions", "ViewAssociatedAccountData"), null);
		assertTrue(util.isUserPermitted("view", published));
		assertFalse(util.isUserPermitted("edit", unpublished));
		// The list check passes only when every id is permitted, so adding the unmapped solution
		// in the next line makes it fail.
		assertTrue(util.isUserPermittedSolutions("view", Arrays.asList(published)));
		assertFalse(util.isUserPermittedSolutions("view", Arrays.asList(published, unpublished)));
	}

	@Test
	public void viewAllComesFromTheRequestContextElseFromTheRoles() throws Exception {
		long technician = technician("ViewSolutions");
		// Without a flag in the context, the ViewSolutions role alone permits edit on the unmapped
		// solution. With the flag set to false, view is limited to the mapped one.
		assertTrue(as(technician, null).isUserPermitted("edit", unpublished));
		assertFalse(as(technician, Boolean.FALSE).isUserPermitted("view", unpublished));
		assertTrue(as(technician, Boolean.FALSE).isUserPermitted("view", published));
	}

	@Test
	public void requestersAdministratorsAndNonViewersGetTheBaseRules() throws Exception {
		MSPSolutionPermissionUtil requester = as(user(unique("kbrequester"), "Requester", account[0]), null);
		assertTrue(requester.isUserPermitted("view", published));
		assertFalse(requester.isUserPermitted("view", unpublished));
		assertFalse(requester.isUserPermitted("edit", published));
		// SDAdmin overrides the account scoping, so the unmapped solution is still visible.
		assertTrue(as(technician("SDAdmin", "ViewSolutions", "ViewAssociatedAccountData"), null).isUserPermitted("view", unpublished));
		MSPSolutionPermissionUtil editor = as(technician("ModifySolutions"), null);
		// ModifySolutions without ViewSolutions gives edit but not view.
		assertFalse(editor.isUserPermitted("view", published));
		assertTrue(editor.isUserPermitted("edit", unpublished));
	}

	@Test
	public void forwardingFollowsTheScopedTechniciansAccounts() throws Exception {
		MSPSolutionPermissionUtil util = as(technician("ViewSolutions", "ViewAssociatedSiteData"), null);
		assertTrue(util.isUserPermittedForSolutionForward(published));
		assertFalse(util.isUserPermittedForSolutionForward(unpublished));
		assertFalse(as(user(unique("kbrequester"), "Requester", account[0]), null).isUserPermittedForSolutionForward(published));
	}

	@Test
	public void solutionEditorsOfAnAccountAreItsTechniciansWithModifySolutions() throws Exception {
		long editor = technician("ModifySolutions");
		technician("ViewSolutions");
		// The result is keyed by technician id, and each value is a map of that technician's
		// details. The ViewSolutions technician from the line above must not appear.
		LinkedHashMap editors = as(1L, null).getTechniciansWithSolutionEditPermissionForAccounts(new Long[] {account[0]});
		assertEquals(Set.of(editor), editors.keySet());
		assertTrue(((HashMap) editors.get(editor)).get("EMAILID").toString().endsWith("@kb.example"));
	}
}
