/*
 * Fills the item picker. For workstations it asks AssetUtil for all of them. Otherwise it queries
 * login users joined to service desk users of one type and maps each USER_ID to its FIRST_NAME.
 * Either map becomes the itemArrayList request attribute before the forward to success.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The item picker of the admin forms: the items of the kind searched for (criteria "Requester
 * Name", "Technician Name" or "Workstation Name") as itemArrayList, id and name.
 */
public class SearchItemAction {

	public SearchItemAction() throws Exception {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String criteria = ((SearchItemForm) form).getCriteria();
		Map items;
		if ("Workstation Name".equals(criteria)) {
			// The null argument is cast to Long so the call resolves to the overload that takes a
			// Long.
			items = AssetUtil.getInstance().getAllWorkstation((Long) null);
		} else {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			// The inner join keeps only logins that also have a service desk user row.
			query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaUser", "*"));
			// Technician Name selects technicians and Requester Name selects requesters. Any other
			// criterion leaves the type null in the equality test.
			String userType = "Technician Name".equals(criteria) ? "Technician" : "Requester Name".equals(criteria) ? "Requester" : null;
			query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERTYPE"), userType, QueryConstants.EQUAL));
			items = ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
		}
		ServiceDeskUtil.getAsArrayList(items, request, "itemArrayList");
		return mapping.findForward("success");
	}
}
