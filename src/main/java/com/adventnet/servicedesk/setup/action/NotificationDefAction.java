/*
 * Lists every notification type with the ISENABLED flag of its template row that has no account
 * mapping, for the notification definitions page. The query left-joins NotifyRulesAccountMapping
 * and keeps the rows whose ACCOUNTID is null, sorted by type. The result goes to the page as an
 * ordered map under notifyTypes.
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
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The notification definitions: each notification type with whether its default template is
 * enabled. mode=cancel leaves a definition for this list (forward "cancel").
 */
public class NotificationDefAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// The cancel check comes after tabName is set, so a cancelled page still gets its tab. It
		// also skips the query entirely.
		if ("cancel".equals(request.getParameter("mode"))) {
			return mapping.findForward("cancel");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		// The left join keeps notification rows that have no mapping; their null ACCOUNTID is what
		// the criterion below selects on.
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] {"NOTIFICATIONCONTENTID"},
				new String[] {"NOTIFICATIONID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), true));
		// The LinkedHashMap preserves the type order from the query, and a type seen twice keeps
		// the later row's flag.
		Map<Object, Object> types = new LinkedHashMap<Object, Object>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("NotificationContent"); rows.hasNext();) {
			Row row = (Row) rows.next();
			types.put(row.get("NOTIFICATIONTYPE"), row.get("ISENABLED"));
		}
		request.setAttribute("notifyTypes", types);
		return mapping.findForward("notifDef");
	}
}
