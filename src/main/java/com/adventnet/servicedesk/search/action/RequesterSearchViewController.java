/*
 * Builds the query for a requester lookup list. SDUser is inner-joined to AaaUser for the name,
 * and to RequesterAccountMapping and on to AccountDefinition for the account name, so requesters
 * without an account mapping never appear. The account filter starts from the signed-in user's
 * accounts and, when MSPThreadLocal carries a nonzero account, keeps only that one.
 */
package com.adventnet.servicedesk.search.action;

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

import java.util.List;

/**
 * The requesters a search was forwarded with (request attribute forwardedFrom, contained in the
 * name or e-mail address), of the current account, else of the user's accounts. Columns: USERID,
 * Name, Email, AccountName.
 */
public class RequesterSearchViewController implements ViewController {
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[] {"USERID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("RequesterAccountMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDUser", "USERID", "USERID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Name"));
		query.addSelectColumn(Column.getColumn("SDUser", "EMAILID", "Email"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME", "AccountName"));
		// The search text comes from a request attribute set by whatever forwarded here; null is
		// searched as "".
		Object text = viewCtx.getRequest().getAttribute("forwardedFrom");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		List accounts = AccountUtil.getInstance().getUserAccounts(userId);
		// An account id of 0 means no current account, so all of the user's accounts stay; a
		// current account outside the user's accounts leaves the list empty.
		if (MSPThreadLocal.getAccountId() != 0L) {
			accounts.retainAll(java.util.Collections.singleton(MSPThreadLocal.getAccountId()));
		}
		// The .or is built on the name criteria before it is and-ed in, so the filter reads:
		// requester AND account in list AND (name contains text OR e-mail contains text).
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Requester", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN))
				.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), text == null ? "" : text, QueryConstants.CONTAINS, false)
						.or(new Criteria(Column.getColumn("SDUser", "EMAILID"), text == null ? "" : text, QueryConstants.CONTAINS, false))));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return query;
	}
}
