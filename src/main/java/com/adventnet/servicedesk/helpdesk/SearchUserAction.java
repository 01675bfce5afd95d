/*
 * Serves the requester search. execute first unblocks any selected requesters. It then queries
 * SDUser inner-joined with AaaUser for users of type Requester, filtered by first name and by the
 * current account. One map per requester goes into requesterList. The unblock runs before the
 * query, so the list shown already reflects it.
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.MSPCMDBUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The requester list: requesters whose name contains searchText, only those of the current
 * account when one is chosen. A POST with unblockButton first unblocks the selected requesters
 * (delUserList, their CI ids).
 */
public class SearchUserAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SearchUserForm searchForm = (SearchUserForm) form;
		// All three must hold: the button parameter present, a POST and a selection; a GET with
		// unblockButton only lists.
		if (request.getParameter("unblockButton") != null && "POST".equals(request.getMethod()) && searchForm.getDelUserList() != null) {
			((MSPCMDBUtilStub) CMDBUtil.getInstance()).unBlockRequesterList(CMDBUtil.getInstance().getUserIdList(searchForm.getDelUserList()));
			// The message comes from the request's resource bundle and is added only when the
			// unblock call returned without throwing.
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requesterunblockmsg"));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		// An inner join, so an SDUser row with no matching AaaUser row is left out of the list.
		query.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Requester", QueryConstants.EQUAL);
		// An empty search text keeps only the USERTYPE criteria and lists every requester;
		// otherwise the name match is added with and.
		if (searchForm.getSearchText() != null && !searchForm.getSearchText().isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchForm.getSearchText(), QueryConstants.CONTAINS, false));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		// An account id of 0 means no account is chosen, and the check in the loop then lets every
		// requester through.
		Long accountId = MSPThreadLocal.getAccountId();
		List<Map<String, Object>> requesters = new ArrayList<Map<String, Object>>();
		DataObject users = DataAccessUtil.getInstance().get(query);
		for (Iterator rows = users.getRows("SDUser"); rows.hasNext();) {
			Row user = (Row) rows.next();
			Long userId = (Long) user.get("USERID");
			// Each requester's account is looked up one by one after the query, so with account 5
			// chosen a requester of account 7 is skipped.
			if (accountId != 0 && !accountId.equals(AccountUtil.getInstance().getRequesterAccount(userId))) {
				continue;
			}
			Map<String, Object> requester = new HashMap<String, Object>();
			requester.put("USERID", userId);
			requester.put("CIID", user.get("CIID"));
			// The name is read from the AaaUser rows already held in the same DataObject, matched
			// by USER_ID, without a second query.
			requester.put("NAME", users.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)));
			requester.put("EMAILID", user.get("EMAILID"));
			requester.put("STATUS", user.get("STATUS"));
			requesters.add(requester);
		}
		request.setAttribute("requesterList", requesters);
		return mapping.findForward("requesterList");
	}
}
