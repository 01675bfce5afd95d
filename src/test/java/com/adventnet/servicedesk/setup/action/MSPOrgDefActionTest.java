/*
 * Tests saving the organization details of account 1 through the organization action. The saved
 * values land in the account definition, CI, advisory and outgoing mail server rows, and an
 * uploaded logo is written under the custom directory. The action refuses a name another account
 * already has and a support address that is an incoming mail alias. It also passes the sender name
 * on to contract mails and to the mail server. The @After method posts the default organization
 * back after every test, so each test starts from the same organization.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.junit.After;
import org.junit.Test;

public class MSPOrgDefActionTest extends WebTestBase {

	/**
	 * Reads one column of the row whose key column equals key; the tests compare the result with
	 * null when the value was cleared.
	 */
	private static Object value(String table, String keyColumn, Object key, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL), column);
	}

	/**
	 * Takes alternating column names and values, so the array must hold pairs. It builds one row
	 * and adds it as a single data object.
	 */
	private static void add(String table, Object... columnsAndValues) throws Exception {
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		rows.addRow(row);
		ResourcesUtil.getInstance().add(rows);
	}

	@After
	public void restoreOrganization() throws Exception {
		// Restores the name and posts the support address, sender name and advisory empty.
		post("/OrgDef.do", "updateButton=Save&organizationName=MSP+Organization&supportMailAddress=&senderName=&advisory=", "administrator");
	}

	@Test
	public void savesTheAccountDetailsWithAnUploadedLogo() throws Exception {
		Map<String, String> fields = Map.of("organizationName", "MSP Org", "supportMailAddress", "help@msp.example",
				"senderName", "MSP Help", "advisory", "Maintenance tonight", "updateButton", "Save");
		// The logo is sent as the multipart file field headBrowse. Its bytes begin with the GIF
		// header, and the file is checked as Custom_HeadLogo.gif.
		HttpResponse<String> response = postMultipart("/OrgDef.do", fields, "headBrowse", "GIF89a".getBytes(), "administrator");
		assertTrue(response.body(), response.body().contains("The organization details have been saved."));
		// One save writes several tables for id 1: the definition's name and sender, the CI name
		// and the advisory.
		assertEquals("MSP Org", value("AccountDefinition", "ORG_ID", 1L, "ORG_NAME"));
		assertEquals("MSP Help", value("AccountDefinition", "ORG_ID", 1L, "SENDERNAME"));
		assertEquals("MSP Org", value("CI", "CIID", 1L, "CINAME"));
		assertEquals("Maintenance tonight", value("AccountAdvisory", "ACCOUNTID", 1L, "ADVISORY"));
		assertTrue(new File(ServerStartup.getSetting("custom.dir", "data/custom"), "images/Custom_HeadLogo.gif").isFile());
		assertTrue(get("/OrgDef.do?mode=edit", "administrator").body().contains("value=\"help@msp.example\""));
	}

	@Test
	public void aNameOfAnotherAccountIsRefused() throws Exception {
		// "sample ACCOUNT" clashes with the existing sample account despite the different case,
		// and the name of organization 1 is left unchanged.
		HttpResponse<String> response = post("/OrgDef.do", "updateButton=Save&organizationName=sample+ACCOUNT", "administrator");
		assertTrue(response.body(), response.body().contains("An account with this name already exists."));
		assertEquals("MSP Organization", value("SDOrganization", "ORG_ID", 1L, "NAME"));
	}

	@Test
	public void aSupportAddressOfAnIncomingMailAliasIsRefusedAndABlankOneClears() throws Exception {
		// An incoming alias row is added under server id 3001; the finally block deletes it again.
		add("IncomingMailAliases", "SERVERID", 3001L, "EMAILID", "alias@msp.example");
		try {
			post("/OrgDef.do", "updateButton=Save&supportMailAddress=own@msp.example", "administrator");
			// The upper-case alias is still matched, so the refused save leaves the address saved
			// just before.
			HttpResponse<String> response = post("/OrgDef.do", "updateButton=Save&supportMailAddress=ALIAS@msp.example", "administrator");
			assertTrue(response.body(), response.body().contains("already used as an incoming mail address"));
			assertEquals("own@msp.example", value("AccountDefinition", "ORG_ID", 1L, "SUPPORT_EMAIL"));
			// "+" decodes to a single space, which counts as blank and clears the support address
			// to null.
			post("/OrgDef.do", "updateButton=Save&supportMailAddress=+", "administrator");
			assertNull(value("AccountDefinition", "ORG_ID", 1L, "SUPPORT_EMAIL"));
		} finally {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("IncomingMailAliases", "SERVERID"), 3001L, QueryConstants.EQUAL));
		}
	}

	@Test
	public void aContractMailOfTheAccountCarriesItsSenderName() throws Exception {
		post("/OrgDef.do", "updateButton=Save&senderName=Contract+Desk", "administrator");
		// The contract runs from 86400000 ms (24 hours) before now to 24 hours after, with notice
		// 5 days ahead, so today is inside the notice window.
		long now = System.currentTimeMillis();
		TestRows.add("AccountContract", "CONTRACTNAME", "Sender", "ACCOUNTID", 1L, "STATUS", "Active", "FROMDATE", now - 86400000L,
				"TODATE", now + 86400000L, "NOTIFYBEFOREDAYS", 5, "NOTIFYTO", "c@sender.example");
		// Runs the scheduled contract notification task at once, so the mail can be read from the
		// test mail server.
		Scheduler.getInstance().executeNow("AccountContractNotification");
		assertEquals("Contract Desk", ((InternetAddress) mail.getReceivedMessagesForDomain("sender.example")[0].getFrom()[0]).getPersonal());
	}

	@Test
	public void theOutgoingMailServerGetsTheSenderNameOnlyWhenItChanges() throws Exception {
		// Removes account 1's mail server row so the first save must create it with the sender
		// name.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), 1L, QueryConstants.EQUAL));
		try {
			post("/OrgDef.do", "updateButton=Save&senderName=Desk", "administrator");
			assertEquals("Desk", value("OutgoingMailServer", "ACCOUNTID", 1L, "SENDERNAME"));
			// The update has no criteria and sets the sender name on every mail server row.
			UpdateQueryImpl query = new UpdateQueryImpl("OutgoingMailServer");
			query.setUpdateColumn("SENDERNAME", "Set by hand");
			ResourcesUtil.getInstance().update(query);
			// Posting the same "Desk" again is no change, so the hand-set value stays. Posting an
			// empty name is a change and clears it to null.
			post("/OrgDef.do", "updateButton=Save&senderName=Desk", "administrator");
			assertEquals("Set by hand", value("OutgoingMailServer", "ACCOUNTID", 1L, "SENDERNAME"));
			post("/OrgDef.do", "updateButton=Save&senderName=", "administrator");
			assertNull(value("OutgoingMailServer", "ACCOUNTID", 1L, "SENDERNAME"));
		} finally {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), 1L, QueryConstants.EQUAL));
		}
	}
}
