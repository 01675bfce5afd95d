package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Notifications: the data of the entity a notification (or a printed page) tells of.
 */
public class NotificationFactory {
	private static NotificationFactory factory = new NotificationFactory();

	protected NotificationFactory() {
	}

	public static NotificationFactory getInstance() {
		return factory;
	}

	/**
	 * The query of everything about one request ("Request"): the request, its state, status, queue,
	 * account, site (alias Site), requester (Requester, RequesterDetails), technician (Technician) and
	 * billing contract. Templates name these aliases and their columns.
	 */
	public SelectQuery getSelectQuery(String module, Long id) {
		if (!"Request".equals(module)) {
			throw new IllegalArgumentException("No notification data for " + module);
		}
		String[][] joins = {
			{"WorkOrder", "WorkOrderStates", "WORKORDERID", "WORKORDERID", "WorkOrderStates"},
			{"WorkOrderStates", "StatusDefinition", "STATUSID", "STATUSID", "StatusDefinition"},
			{"WorkOrderStates", "QueueDefinition", "QUEUEID", "QUEUEID", "QueueDefinition"},
			{"WorkOrderStates", "AaaUser", "OWNERID", "USER_ID", "Technician"},
			{"WorkOrder", "WorkOrderAccountMapping", "WORKORDERID", "WORKORDERID", "WorkOrderAccountMapping"},
			{"WorkOrderAccountMapping", "AccountDefinition", "ACCOUNTID", "ORG_ID", "AccountDefinition"},
			{"WorkOrder", "SDOrganization", "SITEID", "ORG_ID", "Site"},
			{"WorkOrder", "AaaUser", "REQUESTERID", "USER_ID", "Requester"},
			{"Requester", "SDUser", "USER_ID", "USERID", "RequesterDetails"},
			{"WorkOrder", "WorkOrderToContract", "WORKORDERID", "WORKORDERID", "WorkOrderToContract"},
			{"WorkOrderToContract", "AccountContract", "CONTRACTID", "CONTRACTID", "AccountContract"},
		};
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		for (String[] join : joins) {
			// join: the alias joined to, the table, its column pair and the table's alias
			query.addJoin(new Join(Table.getTable(join[0]), Table.getTable(join[1], join[4]), new String[] {join[2]}, new String[] {join[3]}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(join[4], "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL));
		return query;
	}
}
