/*
 * Builds the request list view's query. WorkOrder is left-joined to its state, status, requester,
 * account and contract tables, and eight columns are selected under the view's labels. The rows
 * are then narrowed by who the user is, newest request first.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The request list: the requests of the current account (all of the user's accounts when none is
 * chosen), a requester's own requests, newest first. Columns are labelled as the view's columns
 * name them: WORKORDERID, Subject, Requester, USER_ID, Status, AccountName, accountId, CONTRACTNAME.
 */
public class RequestListViewController implements ViewController {
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		// Each row is from table, to table, from column, to column, alias; the select columns name
		// tables by the alias, so Requester stands for AaaUser.
		String[][] joins = {
			{"WorkOrder", "WorkOrderStates", "WORKORDERID", "WORKORDERID", "WorkOrderStates"},
			{"WorkOrderStates", "StatusDefinition", "STATUSID", "STATUSID", "StatusDefinition"},
			{"WorkOrder", "AaaUser", "REQUESTERID", "USER_ID", "Requester"},
			{"WorkOrder", "WorkOrderAccountMapping", "WORKORDERID", "WORKORDERID", "WorkOrderAccountMapping"},
			{"WorkOrderAccountMapping", "AccountDefinition", "ACCOUNTID", "ORG_ID", "AccountDefinition"},
			{"WorkOrder", "WorkOrderToContract", "WORKORDERID", "WORKORDERID", "WorkOrderToContract"},
			{"WorkOrderToContract", "AccountContract", "CONTRACTID", "CONTRACTID", "AccountContract"},
		};
		for (String[] join : joins) {
			// All joins are left joins, so a request with no status, account or contract is still
			// listed, with null in those columns.
			query.addJoin(new Join(Table.getTable(join[0]), Table.getTable(join[1], join[4]), new String[] {join[2]}, new String[] {join[3]}, Join.LEFT_JOIN));
		}
		String[][] columns = {
			{"WorkOrder", "WORKORDERID", "WORKORDERID"}, {"WorkOrder", "TITLE", "Subject"}, {"Requester", "FIRST_NAME", "Requester"},
			{"Requester", "USER_ID", "USER_ID"}, {"StatusDefinition", "STATUSNAME", "Status"}, {"AccountDefinition", "ORG_NAME", "AccountName"},
			{"WorkOrderAccountMapping", "ACCOUNTID", "accountId"}, {"AccountContract", "CONTRACTNAME", "CONTRACTNAME"},
		};
		for (String[] column : columns) {
			query.addSelectColumn(Column.getColumn(column[0], column[1], column[2]));
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		// The branches are checked in order: a requester sees only the requests they raised,
		// whatever account is chosen.
		if (!sdUtil.isTechnicianCheck(userId)) {
			query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL));
		} else if (MSPThreadLocal.getAccountId() != 0L) {
			query.setCriteria(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"),
					AccountUtil.getInstance().isUserPermittedForAccount(MSPThreadLocal.getAccountId(), userId) ? MSPThreadLocal.getAccountId() : -1L, QueryConstants.EQUAL));
		} else if (!sdUtil.isUserContainsRole("SDAdmin")) {
			query.setCriteria(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(userId).toArray(), QueryConstants.IN));
		}
		// false sorts descending, so work order 120 comes before 119.
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
		return query;
	}
}
