/*
 * Tests how the request history API renders MSP history entries and hides some from requesters.
 * One request with five hand-made WorkOrderHistory rows, each with a single WorkOrderHistoryDiff,
 * is built once for the class; the tests only read it, as administrator and as requester.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APITestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MSPRequestHistoryUtilsTest extends APITestBase {
	/**
	 * Id of the request built once for the class and only read by both tests.
	 */
	private static long request;

	/** A request (of the requester) whose history holds MSP entries, each with one changed column. */
	@BeforeClass
	public static void requestWithMSPHistory() throws Exception {
		request = add("/requests", "request", new JSONObject().put("subject", "Billed request").put("requester", new JSONObject().put("id", 3)));
		// Each entry is operation, changed column and current value; the last value is
		// HTML-escaped JSON naming the reason and account.
		String[][] entries = {{"REQBILL", "ISBILLABLE", "true"}, {"ConsumeAllowance", "ALLOWANCE", "1"}, {"Contract Associated", "CONTRACTID", "7"},
				{"JOBSHEET", "MAILID", "a@b.example"},
				{"EDIT", "FROM_ADDRESS_REASON", "{&quot;from_address_reason&quot;:&quot;ACC_OGMS_MAIL&quot;,&quot;account_name&quot;:&quot;Sample Account&quot;}"}};
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		for (String[] entry : entries) {
			Row history = new Row("WorkOrderHistory");
			history.set("WORKORDERID", request);
			history.set("OPERATION", entry[0]);
			history.set("OPERATIONOWNERID", 1L);
			history.set("OPERATIONTIME", System.currentTimeMillis());
			Row diff = new Row("WorkOrderHistoryDiff");
			// The diff reads HISTORYID from the history row before either is added; both go in one
			// DataObject and are added together.
			diff.set("HISTORYID", history.get("HISTORYID"));
			diff.set("COLUMNNAME", entry[1]);
			diff.set("CURRENT_VALUE", entry[2]);
			rows.addRow(history);
			rows.addRow(diff);
		}
		ResourcesUtil.getInstance().add(rows);
	}

	private static JSONArray history(String user) throws Exception {
		return json(api("GET", "/requests/" + request + "/history", null, user)).getJSONArray("history");
	}

	private static List<String> labels(JSONArray history) {
		List<String> labels = new ArrayList<String>();
		for (Object entry : history) {
			labels.add(((JSONObject) entry).getString("operation_name"));
		}
		return labels;
	}

	@Test
	public void mspEntriesAreRenderedForTechnicians() throws Exception {
		JSONArray history = history("administrator");
		// Five entries give four labels: ConsumeAllowance is not shown, and all but EDIT are
		// relabelled.
		assertEquals(List.of("Billing status changed", "Contract associated", "Job sheet mailed", "EDIT"), labels(history));
		JSONObject billing = history.getJSONObject(0).getJSONArray("diff").getJSONObject(0);
		assertEquals(1, history.getJSONObject(0).getJSONArray("diff").length());
		assertEquals("Status", billing.getString("field"));
		assertEquals("Billing", billing.getString("filter_entity"));
		assertEquals("Marked as billable", billing.getString("current_value"));
		assertEquals("Contract name", history.getJSONObject(1).getJSONArray("diff").getJSONObject(0).getString("field"));
		// Job sheet mailed has no diff, so the MAILID value is not shown.
		assertEquals(0, history.getJSONObject(2).getJSONArray("diff").length());
		JSONObject reason = history.getJSONObject(3).getJSONArray("diff").getJSONObject(0);
		assertEquals("Comments", reason.getString("field"));
		// The escaped JSON reason becomes a sentence naming the account.
		assertEquals("Notified at the outgoing mail server of the account Sample Account.", reason.getString("current_value"));
	}

	@Test
	public void requestersSeeNeitherBillingNorContractsNorMailReasons() throws Exception {
		JSONArray history = history("requester");
		// Only the job sheet and edit entries remain, and the edit loses its diff, so the mail
		// reason is hidden.
		assertEquals(List.of("Job sheet mailed", "EDIT"), labels(history));
		assertEquals(0, history.getJSONObject(1).getJSONArray("diff").length());
	}
}
