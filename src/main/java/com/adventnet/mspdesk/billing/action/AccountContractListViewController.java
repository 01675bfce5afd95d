/*
 * Builds the list view of billing contracts. fetchAndCacheSelectQuery checks the ViewContract
 * role, then selects AccountContract rows with the names of their service plan and bill rule. The
 * rows are limited to the accounts the signed-in user works with, or to the thread's current
 * account when one is set, and are sorted by contract name. renderCell lets the default
 * transformer render each cell first, then overwrites the shown value of any column whose name
 * ends in DATE with a medium English date.
 */
package com.adventnet.mspdesk.billing.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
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
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The billing contracts of the current account, else of the user's accounts (ViewContract role), with
 * their service plan, bill rule, dates and status.
 */
public class AccountContractListViewController extends DefaultTransformer implements ViewController {
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
			throw new ServiceDeskException("User is not authorized of this view");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract"));
		// Left joins keep contracts that have no service plan or bill rule; for those rows the
		// name columns are null.
		query.addJoin(new Join("AccountContract", "ServicePlan", new String[] {"SERVICEPLANID"}, new String[] {"SERVICEPLANID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AccountContract", "BillRule", new String[] {"BILLRULEID"}, new String[] {"BILLRULEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AccountContract", "*"));
		query.addSelectColumn(Column.getColumn("ServicePlan", "SERVICEPLANNAME"));
		query.addSelectColumn(Column.getColumn("BillRule", "BILLRULENAME"));
		// The list is a new ArrayList built from the user's account map, so narrowing it below
		// does not change what other callers get.
		List accounts = AccountUtil.getInstance().getUserAccounts();
		// An account id of 0 means no current account, and then every account of the user stays in
		// the list.
		if (MSPThreadLocal.getAccountId() != 0L) {
			// Example: for user accounts [5, 9] and current account 9 the list becomes [9]; if the
			// current account is not one of the user's, the list becomes empty.
			accounts.retainAll(Collections.singleton(MSPThreadLocal.getAccountId()));
		}
		query.setCriteria(new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountContract", "CONTRACTNAME"), true));
		return query;
	}

	/** Dates are shown as dates. */
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The default rendering runs first, so the VALUE attribute it puts is the one replaced
		// below.
		super.renderCell(tableContext);
		Object value = tableContext.getPropertyValue();
		if (tableContext.getPropertyName().endsWith("DATE") && value != null) {
			// The stored value is epoch milliseconds and is cast to Long before formatting.
			tableContext.getRenderedAttributes().put("VALUE", DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH).format(new Date((Long) value)));
		}
	}
}
