/*
 * Checks the CMDB list view of asset types and deleting account CIs. In account(...), index 0
 * serves as the account's ORG_ID, index 1 as its site and index 2 as its account CI. The deletion
 * test runs in stages. Posting the account CI together with CI 1 leaves the account in place, and
 * a work order of the account's requester blocks the delete with a message. Once that work order
 * is gone, the CI, the account definition and the requester user are removed. A workstation CI is
 * deleted as well.
 */
package com.adventnet.servicedesk.cmdb.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPCMDBListViewActionTest extends WebTestBase {

	@Test
	public void listNamesTheViewsOfAssetTypes() throws Exception {
		String page = get("/CMDBListView.do?ciTypeId=1", "administrator").body();
		assertTrue(page, page.contains("#--#Workstation_List#--#RequesterView") && page.contains("Sample Account"));
	}

	@Test
	public void deletingAccountCIsDeletesTheAccountsUnlessRefused() throws Exception {
		long[] account = account("Delete Account");
		long[] user = requester("delete", account[0], account[1]);
		String form = "deleteCI=Delete&ciTypeId=1&checkbox=" + account[2];
		// With CI 1 posted along with the account's CI, the account definition must still exist
		// afterwards.
		post("/CMDBListView.do", form + "&checkbox=1", "administrator");
		assertNotNull(value("AccountDefinition", "ORG_NAME", "ORG_ID", account[0]));

		// The work order points at the account's requester, which the delete below must refuse
		// with "other data refers to it".
		Object request = insert("WorkOrder", "TITLE", "Delete request", "REQUESTERID", user[0]).get("WORKORDERID");
		String page = post("/CMDBListView.do", form, "administrator").body();
		assertTrue(page, page.contains("other data refers to it"));
		assertNotNull(value("CI", "CIID", "CIID", account[2]));

		// With the work order removed, the same delete post must go through.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), request, QueryConstants.EQUAL));
		post("/CMDBListView.do", form, "administrator");
		assertNull(value("CI", "CIID", "CIID", account[2]));
		assertNull(value("AccountDefinition", "ORG_NAME", "ORG_ID", account[0]));
		assertNull(value("AaaUser", "FIRST_NAME", "USER_ID", user[0]));

		// A workstation with no site, deleted through its own type 6 list.
		long workstation = ci("Delete WS", 6, null);
		post("/CMDBListView.do", "deleteCI=Delete&ciTypeId=6&checkbox=" + workstation, "administrator");
		assertNull(value("CI", "CIID", "CIID", workstation));
	}
}
