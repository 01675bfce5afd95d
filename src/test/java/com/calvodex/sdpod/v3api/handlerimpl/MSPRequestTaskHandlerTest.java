/*
 * Tests the history of a request task that has a worklog and an additional cost item, all created
 * through the API. The first test also inserts two history rows straight into the database. The
 * helpers build the task and reduce the history JSON to operation names and diff field names. The
 * checks cover which operations are listed, how they are named, and which charge fields each user
 * may see.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APITestBase;
import com.calvodex.servicedesk.RequestFixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MSPRequestTaskHandlerTest extends APITestBase {

	/** A request's task with a worklog that has an additional cost item; returns the task's path. */
	public static String taskWithCosts(String title) throws Exception {
		// Builds the chain request → task → worklog → cost item. Each add returns an id used in
		// the next path, and the task's path is returned.
		long request = add("/requests", "request", new JSONObject().put("subject", title));
		String task = "/requests/" + request + "/tasks/" + add("/requests/" + request + "/tasks", "request_task", new JSONObject().put("title", title));
		String worklog = task + "/worklogs/" + add(task + "/worklogs", "worklog", new JSONObject().put("description", "Cabling")
				.put("time_spent", 3600000).put("Tech_charge", 40).put("Total_charge", 55));
		add(worklog + "/additional_cost_items", "worklog_additional_cost_items",
				new JSONObject().put("name", "Cable").put("cost", 15).put("InternalReference", "PO-77"));
		return task;
	}

	/**
	 * Keeps the history's order, so a comparison with a list checks order as well.
	 */
	public static List<String> operations(JSONArray history) {
		List<String> operations = new ArrayList<String>();
		for (Object entry : history) {
			operations.add(((JSONObject) entry).getString("operation"));
		}
		return operations;
	}

	/**
	 * A TreeSet drops duplicates, and the tests compare it with a Set.
	 */
	private static Set<String> diffFields(JSONObject entry) {
		Set<String> fields = new TreeSet<String>();
		for (Object diff : entry.getJSONArray("diff")) {
			fields.add(((JSONObject) diff).getJSONObject("field").getString("name"));
		}
		return fields;
	}

	private static JSONArray history(String task, String user) throws Exception {
		return json(api("GET", task + "/history", null, user)).getJSONArray("history");
	}

	@Test
	public void taskHistoryNamesCostItemsAndBillRulesAndDropsAllowanceConsumption() throws Exception {
		String task = taskWithCosts("History task");
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		// One history row and one diff row are added for each operation, in a single add.
		for (String operation : new String[] {"ConsumeAllowance", "BillRuleHistory"}) {
			Row history = new Row("TaskHistory");
			// The task id is the path's last segment.
			history.set("TASKID", Long.valueOf(task.substring(task.lastIndexOf('/') + 1)));
			history.set("OPERATION", operation);
			// A minute ahead of now, so these rows come after the task's own history.
			history.set("OPERATIONTIME", System.currentTimeMillis() + 60000);
			Row diff = new Row("TaskHistoryDiff");
			// Links the diff to its history row through the row's HISTORYID.
			diff.set("HISTORYID", history.get("HISTORYID"));
			diff.set("COLUMNNAME", operation);
			diff.set("CURRENT_VALUE", "Monthly");
			rows.addRow(history);
			rows.addRow(diff);
		}
		ResourcesUtil.getInstance().add(rows);

		JSONArray history = history(task, "administrator");
		// The allowance consumption entry is dropped, and the bill rule entry shows as an edit
		// after the three real operations.
		assertEquals(List.of("create", "worklog_add", "worklog_additional_cost_items_add", "billrulehistory_edit"), operations(history));
		assertEquals("Additional cost added", history.getJSONObject(2).getString("display_operation_name"));
		// The cost item's InternalReference is not among the diff fields; only cost and name are.
		assertEquals(Set.of("cost", "name"), diffFields(history.getJSONObject(2)));
		JSONObject billRule = history.getJSONObject(3);
		assertEquals("Billing rule of the contract", billRule.getString("display_operation_name"));
		assertEquals("Bill details", billRule.getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("display_name"));
	}

	@Test
	public void worklogChargesShowOnlyToUsersAllowedToSeeCosts() throws Exception {
		String task = taskWithCosts("Charges task");
		assertEquals(Set.of("Tech_charge", "Total_charge", "description", "time_spent"), diffFields(history(task, "administrator").getJSONObject(1)));
		// Finds the charge of the cost item named "Cable" and checks that its billing status is 1.
		Object worklog = RequestFixtures.value("AddRequestCharges", "DESCRIPTION", "Cable", "REQUESTCHARGEID");
		assertEquals(1, RequestFixtures.value("WorklogBillingStatus", "CHARGEID", worklog, "BILLINGSTATUS"));
		// The technician sees the worklog entry without the two charge fields.
		assertEquals(Set.of("description", "time_spent"), diffFields(history(task, "tech").getJSONObject(1)));
	}
}
