/*
 * Shows and saves the default notification settings and the on/off state of the
 * PurchaseNotificationTemplate schedule. execute loads the schedule first. On mode=save it reads
 * the notification rows not tied to an account, sets each one's ISENABLED from the posted
 * checkboxes through handleNotificationRow, stores them, and writes ADMIN_STATUS from property22.
 * Otherwise it fills property22 from the stored status. Either way it then reloads the rows and
 * hands the page an ordered map of type to enabled flag.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.DefaultConfigForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default notification settings: the notifications not kept per account (with the default
 * copies of those that are) and the purchase notification task. mode=save stores the page's
 * choices, each notification row going through handleNotificationRow.
 */
public class DefaultConfigAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		DefaultConfigForm dcf = (DefaultConfigForm) form;
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		DataObject task = getScheduleTask("PurchaseNotificationTemplate");
		if ("save".equals(request.getParameter("mode"))) {
			DataObject notifications = getDefaultNotifications();
			// The rows are copied into a list first, so updateRow runs while a plain list is
			// walked rather than the DataObject's own row iterator.
			for (Object row : toList(notifications.getRows("NotificationContent"))) {
				notifications.updateRow(handleNotificationRow((Row) row, request));
			}
			// All rows are written back, whether their flag changed or not.
			ResourcesUtil.getInstance().update(notifications);
			// getScheduleTask left-joins Task_Input, so when the schedule has no input row, or
			// there is no schedule at all, the table is absent and the status is left untouched.
			if (task.containsTable("Task_Input")) {
				// A checkbox value of "on" stores 3 (enabled); anything else, including an
				// unticked box that arrives as null, stores 4.
				task.set("Task_Input", "ADMIN_STATUS", "on".equals(dcf.getProperty22()) ? 3 : 4);
				ResourcesUtil.getInstance().update(task);
			}
			ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.notification.save.success"));
		} else if (task.containsTable("Task_Input")) {
			// This is the reverse mapping: only a stored Integer 3 ticks the box, while 4, null or
			// any other value leaves property22 null.
			dcf.setProperty22(Integer.valueOf(3).equals(task.getFirstValue("Task_Input", "ADMIN_STATUS")) ? "on" : null);
		}
		Map<String, Object> states = new LinkedHashMap<String, Object>();
		// The rows are read again after a save so the page shows what was stored. The
		// LinkedHashMap keeps the NOTIFICATIONTYPE sort order, and a repeated type keeps the flag
		// of its last row.
		for (Iterator rows = getDefaultNotifications().getRows("NotificationContent"); rows.hasNext();) {
			Row row = (Row) rows.next();
			states.put((String) row.get("NOTIFICATIONTYPE"), row.get("ISENABLED"));
		}
		request.setAttribute("notifications", states);
		return mapping.findForward("defaultConfig");
	}

	/**
	 * Drains the iterator into a new list; an already exhausted iterator gives an empty list.
	 */
	private static ArrayList toList(Iterator rows) {
		ArrayList list = new ArrayList();
		rows.forEachRemaining(list::add);
		return list;
	}

	/** The notification rows not mapped to an account: the global ones and the per-account defaults. */
	private DataObject getDefaultNotifications() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] {"NOTIFICATIONCONTENTID"},
				new String[] {"NOTIFICATIONID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/** Enables the row's notification when the page sent its checkbox, else disables it. */
	protected Row handleNotificationRow(Row currRow, HttpServletRequest request) throws Exception {
		// Notification types absent from NOTIFYHASH keep their stored ISENABLED. For listed types,
		// the parameter being present with any value, even an empty one, enables the notification,
		// and a missing parameter disables it.
		String parameter = MSPDefaultConfigAction.NOTIFYHASH.get(currRow.get("NOTIFICATIONTYPE"));
		if (parameter != null) {
			currRow.set("ISENABLED", request.getParameter(parameter) != null);
		}
		return currRow;
	}

	/** The names of the users, each quoted item separated by "\", \"" (the caller adds the outer quotes). */
	protected String getUserNameStr(Vector hash) throws Exception {
		// Each id is looked up on its own for FIRST_NAME, and ids with no name are dropped. For
		// names a and b the result is a", "b, which the caller's outer quotes turn into "a", "b".
		// An empty vector gives an empty string.
		List<String> names = new ArrayList<String>();
		for (Object userId : hash) {
			Object name = DBUtilities.getInstance().getResultObject("AaaUser",
					new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
			if (name != null) {
				names.add(name.toString());
			}
		}
		return String.join("\", \"", names);
	}

	/** The schedule of the task with its Task_Input row (ADMIN_STATUS 3 enabled, 4 disabled); empty when there is none. */
	DataObject getScheduleTask(String taskName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
		query.addJoin(new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Schedule", "*"));
		query.addSelectColumn(Column.getColumn("Task_Input", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), taskName, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}
}
