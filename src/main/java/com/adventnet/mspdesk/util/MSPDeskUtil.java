package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * MSP permissions and lookups shared by the screens.
 */
public class MSPDeskUtil {
	private static MSPDeskUtil util;

	protected MSPDeskUtil() {
	}

	public static synchronized MSPDeskUtil getInstance() {
		if (util == null) {
			util = new MSPDeskUtil();
		}
		return util;
	}

	/**
	 * Sets which per-account notifications the accounts have ("bulkassociate"): each account's copy
	 * of every default notification (a NotificationContent row mapped to no account) is enabled when
	 * its type is listed and disabled otherwise; a missing copy is made from the default. Account 0
	 * stands for every account and the defaults themselves.
	 */
	public void updateNotificationStatus(String[] notificationTypes, Object[] accountIds, String action) throws Exception {
		List<String> enabled = Arrays.asList(notificationTypes);
		List<Long> accounts = new ArrayList<Long>();
		for (Object accountId : accountIds) {
			if (Long.valueOf(accountId.toString()) == 0L) {
				accounts.add(null);
				accounts.addAll(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet());
			} else {
				accounts.add(Long.valueOf(accountId.toString()));
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] {"NOTIFICATIONCONTENTID"},
				new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
		DataObject notifications = DataAccessUtil.getInstance().get(query);
		Criteria ofDefaults = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);
		List<Row> defaults = new ArrayList<Row>();
		for (Iterator rows = notifications.getRows("NotificationContent", ofDefaults); rows.hasNext();) {
			defaults.add((Row) rows.next());
		}
		for (Row template : defaults) {
			Object type = template.get("NOTIFICATIONTYPE");
			for (Long accountId : accounts) {
				Row row = notifications.getRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
				if (row == null) {
					row = new Row("NotificationContent");
					for (String column : new String[] {"NOTIFICATIONTYPE", "SUBJECT", "CONTENT", "ESCALATETOID"}) {
						row.set(column, template.get(column));
					}
					Row mapping = new Row("NotifyRulesAccountMapping");
					mapping.set("NOTIFICATIONID", row.get("NOTIFICATIONCONTENTID"));
					mapping.set("ACCOUNTID", accountId);
					notifications.addRow(row);
					notifications.addRow(mapping);
				} else {
					notifications.updateRow(row);
				}
				row.set("ISENABLED", enabled.contains(type));
			}
		}
		ResourcesUtil.getInstance().update(notifications);
	}
}
