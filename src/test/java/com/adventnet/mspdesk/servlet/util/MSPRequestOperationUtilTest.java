/*
 * Runs the request operations of /RequestOperation.do as the seeded users "tech", "administrator"
 * and "requester" and reads the stored rows back through RequestFixtures. The tests cover how
 * AddRequest resolves requester, site and account, what GetRequestDetails names, how EditRequest
 * sets status, owner and completion, how AddWorkLog fills the additional fields, and which
 * requesters are refused.
 */
package com.adventnet.mspdesk.servlet.util;

import static com.calvodex.servicedesk.RequestFixtures.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class MSPRequestOperationUtilTest extends WebTestBase {

	/**
	 * parameters alternate name and value. Only the values are URL-encoded, and substring(1) drops
	 * the leading '&'. For example, ("operation", "AddRequest", "subject", "Jam") posts
	 * "operation=AddRequest&subject=Jam". An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static JSONObject operation(String user, String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2) {
			form.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
		}
		return new JSONObject(post("/RequestOperation.do", form.substring(1), user).body());
	}

	private static Long add(String user, String... parameters) throws Exception {
		return operation(user, parameters).getLong("workorderid");
	}

	/**
	 * Tables whose names start with "WorkOrder" are keyed by WORKORDERID. Every other table,
	 * WorkLog_Fields included, is looked up by CHARGEID, so the worklog ids below are matched
	 * against that column.
	 */
	private static Object value(String table, Object key, String column) throws Exception {
		return RequestFixtures.value(table, table.startsWith("WorkOrder") ? "WORKORDERID" : "CHARGEID", key, column);
	}

	@Test
	public void addRequestFindsTheNamedRequesterInTheAccountSite() throws Exception {
		Long woId = add("tech", "operation", "AddRequest", "subject", "Jam", "requester", "Rita Requester", "account", "Sample Account", "site", "Sample Site");
		// The expected ids are the seeded ones: requester 3, site 3 and account 2.
		assertEquals(3L, value("WorkOrder", woId, "REQUESTERID"));
		assertEquals(3L, value("WorkOrder", woId, "SITEID"));
		assertEquals(2L, value("WorkOrderAccountMapping", woId, "ACCOUNTID"));
	}

	@Test
	public void detailsNameTheAccountAndTheContract() throws Exception {
		Long woId = RequestFixtures.request("Details request", 1);
		Long contractId = RequestFixtures.contract("Details contract", 2L, "Charge Per Hour");
		insert("WorkOrderToContract", "WORKORDERID", woId, "CONTRACTID", contractId);
		JSONObject details = new JSONObject(get("/RequestOperation.do?operation=GetRequestDetails&workOrderID=" + woId, "tech").body()).getJSONObject("details");
		assertEquals("Sample Account", details.getString("ACCOUNT"));
		assertEquals(contractId.longValue(), details.getLong("CONTRACTID"));
		assertEquals("Details contract", details.getString("CONTRACTNAME"));
	}

	@Test
	public void editRequestChangesStatusAndTechnician() throws Exception {
		Long woId = RequestFixtures.request("Edit request", 1);
		operation("tech", "operation", "EditRequest", "workOrderID", woId.toString(), "status", "Resolved", "technician", "Tom Technician");
		// "Resolved" must store status id 3, the named technician must become owner 2, and
		// resolving must stamp COMPLETEDTIME.
		assertEquals(3L, value("WorkOrderStates", woId, "STATUSID"));
		assertEquals(2L, value("WorkOrderStates", woId, "OWNERID"));
		assertNotNull(value("WorkOrder", woId, "COMPLETEDTIME"));
	}

	@Test
	public void worklogTakesTheSeededAdditionalFieldsByDisplayName() throws Exception {
		String woId = RequestFixtures.request("Worklog request", 1).toString();
		// Fields are matched by display name whatever the case: "work location" lowercase and
		// "Work Type" capitalized both fill their columns.
		long valid = operation("tech", "operation", "AddWorkLog", "workOrderID", woId, "work location", "Remote", "Work Type", "Maintenance").getLong("worklogid");
		long invalid = operation("tech", "operation", "AddWorkLog", "workOrderID", woId, "Work Type", "Z9").getLong("worklogid");
		long none = operation("tech", "operation", "AddWorkLog", "workOrderID", woId).getLong("worklogid");
		assertEquals("Remote", value("WorkLog_Fields", valid, "UDF_CHAR1"));
		assertEquals("Maintenance", value("WorkLog_Fields", valid, "UDF_CHAR2"));
		// A value the field does not accept ("Z9") leaves the column null rather than falling back
		// to "Support".
		assertNull(value("WorkLog_Fields", invalid, "UDF_CHAR2"));
		assertNull(value("WorkLog_Fields", none, "UDF_CHAR1"));
		// With no value given, UDF_CHAR2 must hold "Support" while UDF_CHAR1 stays null.
		assertEquals("Support", value("WorkLog_Fields", none, "UDF_CHAR2"));
	}

	@Test
	public void requesterIdsOutsideTheAccountAreRefused() throws Exception {
		// The returned array holds the new account's id at [0] and its default site id at [1], as
		// the later assertions use them.
		Long[] other = RequestFixtures.account("Refusal Account");
		JSONObject unknown = operation("administrator", "operation", "AddRequest", "subject", "No", "requesterid", "999999", "account", "Sample Account");
		JSONObject elsewhere = operation("administrator", "operation", "AddRequest", "subject", "No", "requesterid", "3", "account", "Refusal Account");
		assertEquals("Invalid RequesterID", unknown.getString("message"));
		assertEquals("User/Requester does not have privilege to add the request in this site", elsewhere.getString("message"));
		// A refused call must not map any request to the other account.
		assertNull(RequestFixtures.value("WorkOrderAccountMapping", "ACCOUNTID", other[0], "WORKORDERID"));
	}

	@Test
	public void requesterAndSiteFollowTheUserAndTheAccount() throws Exception {
		Long[] other = RequestFixtures.account("Resolution Account");
		// A technician naming an account he does not serve: the requester is dropped, no site.
		Long dropped = add("tech", "operation", "AddRequest", "subject", "Not mine", "requester", "Rita Requester", "account", "Resolution Account");
		// The named requester is dropped and the request gets requester 2 instead.
		assertEquals(2L, value("WorkOrder", dropped, "REQUESTERID"));
		assertNull(value("WorkOrder", dropped, "SITEID"));
		// An unknown requester becomes a requester of the account; the request goes to its default site.
		Long created = add("administrator", "operation", "AddRequest", "subject", "New", "requester", "Nora Newcomer", "account", "Resolution Account");
		assertEquals(other[1], value("WorkOrder", created, "SITEID"));
		// The newcomer must be linked to the new account through RequesterAccountMapping.
		assertEquals(other[0], RequestFixtures.value("RequesterAccountMapping", "USERID", value("WorkOrder", created, "REQUESTERID"), "ACCOUNTID"));
		// A requester raises requests in his own site.
		assertEquals(3L, value("WorkOrder", add("requester", "operation", "AddRequest", "subject", "Mine"), "SITEID"));
		// A requester of the MSP organization raises requests for the account he names or mails to.
		RequestFixtures.requester("msprequester", 1L);
		Long named = add("msprequester", "operation", "AddRequest", "subject", "For them", "account", "Resolution Account");
		Long mailed = add("msprequester", "operation", "AddRequest", "subject", "Mailed", "__to_Address", "support@sample.example");
		assertEquals(other[1], value("WorkOrder", named, "SITEID"));
		// The mailed request must land on account 2, Sample Account, with no account named in the
		// call.
		assertEquals(2L, value("WorkOrderAccountMapping", mailed, "ACCOUNTID"));
	}
}
