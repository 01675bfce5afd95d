/*
 * Runs the header search in two passes: one query built for the picked module and the text, then a
 * filter over the returned rows that keeps only hits the user may see. Each kept hit is a small
 * ordered map with "id" and "name": the request id and subject, or the user id and first name. The
 * trimmed text is also handed back as "searchText".
 */
package com.adventnet.servicedesk.search.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.search.form.SearchNForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The header search. Module "Requests" (sdp.header.requests): the requests the user may access
 * whose subject contains the text or whose id it is; any other module: the users of the user's
 * accounts (all for SDAdmin) whose name or e-mail address contains it. The hits go to "searchResults", forward "searchResult".
 */
public class SearchNAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SearchNForm searchForm = (SearchNForm) form;
		String text = searchForm.getSearchText() == null ? "" : searchForm.getSearchText().trim();
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		// The module is told apart by comparing the submitted label with the localized text of
		// sdp.header.requests, so the form must send the label in the language the resource bundle
		// gives for this request.
		boolean requests = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests").equals(searchForm.getSelectName());
		SelectQuery query = new SelectQueryImpl(Table.getTable(requests ? "WorkOrder" : "AaaUser"));
		if (requests) {
			query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "TITLE"), text, QueryConstants.CONTAINS, false);
			// The id alternative is added only for 1 to 18 digits, because the largest 18-digit
			// number, 999,999,999,999,999,999, fits in a long and Long.valueOf cannot overflow;
			// for example "42" matches titles containing 42 or request 42.
			if (text.matches("[0-9]{1,18}")) {
				criteria = criteria.or(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(text), QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
		} else {
			query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaUser", "*"));
			query.addSelectColumn(Column.getColumn("SDUser", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), text, QueryConstants.CONTAINS, false)
					.or(new Criteria(Column.getColumn("SDUser", "EMAILID"), text, QueryConstants.CONTAINS, false)));
			query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		}
		// Access is checked per row after the query, so the query may return hits that never reach
		// the results, and every row costs one permission or account lookup.
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows(requests ? "WorkOrder" : "AaaUser"); rows.hasNext();) {
			Row row = (Row) rows.next();
			Map<String, Object> hit = new LinkedHashMap<String, Object>();
			hit.put("id", row.get(requests ? "WORKORDERID" : "USER_ID"));
			hit.put("name", row.get(requests ? "TITLE" : "FIRST_NAME"));
			// The conditional operator binds loosest: requests pass checkUserAccessPersmission,
			// and users pass when the signed-in user has SDAdmin or shares at least one account
			// with the hit user.
			if (requests ? WorkOrderUtil.getInstance().checkUserAccessPersmission((Long) hit.get("id")) : ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
					|| !Collections.disjoint(AccountUtil.getInstance().getUserAccounts((Long) hit.get("id")), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()))) {
				results.add(hit);
			}
		}
		request.setAttribute("searchText", text);
		request.setAttribute("searchResults", results);
		return mapping.findForward("searchResult");
	}
}
