/*
 * Builds the select query behind the user picker list. fetchAndCacheSelectQuery turns the request
 * parameters into arguments for getSelectQuery. That method joins each service desk user to its
 * login row and, through outer joins, to department and site, then filters by user type, site and
 * name. getTechCriteria is a hook: when it returns ids, the query is narrowed further to
 * requesters plus those users. Here it returns null, so no narrowing is applied.
 */
package com.adventnet.servicedesk.setup.action;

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

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * The requester list (user picker) view. Request parameters: fromModule (the picker's page),
 * searchText (part of the name), showUserForSite (a site id), userViewType ("All" lists the
 * technicians too, else the requesters only).
 */
public class RequesterListViewController implements ViewController {

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		String searchText = request.getParameter("searchText");
		// The name filter is a contains match on the first name. Without searchText the user
		// criterion is null.
		Criteria userCrit = searchText == null ? null : new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.CONTAINS, false);
		SelectQuery query = getSelectQuery(userCrit, request.getParameter("fromModule"), request.getParameter("showUserForSite"), null, null,
				request.getParameter("userViewType"));
		ArrayList techIds = getTechCriteria();
		// Example: with userViewType All and tech ids [5, 9], the type test keeps requesters and
		// technicians, and this extra test keeps requesters plus users 5 and 9, so only those two
		// technicians remain.
		if (techIds != null) {
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Requester", QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("SDUser", "USERID"), techIds.toArray(), QueryConstants.IN))));
		}
		return query;
	}

	/** The users (with their department and its site) matching the criteria, by name. */
	protected SelectQuery getSelectQuery(Criteria userCrit, String fromModule, String showUserForSite, Criteria usergpcrt, Long ciTypeId,
			String userViewType) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		// Left joins keep users with no department; their department name comes back empty. Such
		// users drop out once showUserForSite is given, because the site test needs a department
		// row.
		query.addJoin(new Join("SDUser", "UserDepartment", new String[] {"USERID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("DepartmentDefinition", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		query.addSelectColumn(Column.getColumn("SDUser", "EMAILID"));
		query.addSelectColumn(Column.getColumn("SDUser", "USERTYPE"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		// Any userViewType other than All, ignoring case and including a missing one, limits the
		// list to requesters.
		Object[] userTypes = "All".equalsIgnoreCase(userViewType) ? new Object[] {"Requester", "Technician"} : new Object[] {"Requester"};
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERTYPE"), userTypes, QueryConstants.IN);
		if (showUserForSite != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), showUserForSite, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria.and(userCrit).and(usergpcrt));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return query;
	}

	/** The technicians the list may show, or null for any. */
	protected ArrayList getTechCriteria() throws Exception {
		return null;
	}
}
