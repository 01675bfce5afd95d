/*
 * Lists a workstation's requests: one query fetches the requests whose RESOURCEID is the wsId
 * parameter, newest first, with their status rows. Each request is kept only if
 * WorkOrderUtil.checkUserAccessPersmission lets the signed-in user see it, and becomes a map of
 * id, title, status name and created time handed to the page with wsId.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request history of a workstation (wsId, a Resources id): its requests the user may access,
 * newest first, as "requestList" (forward "success").
 */
public class WsRequestHistoryAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Long.valueOf throws NumberFormatException when wsId is missing or not a number, so the
		// action fails before any query runs.
		Long wsId = Long.valueOf(request.getParameter("wsId"));
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		// Both joins are left joins, so a request with no state or status row still comes back.
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "RESOURCEID"), wsId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), false));
		DataObject requests = DataAccessUtil.getInstance().get(query);
		List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
		for (Iterator rows = requests.getRows("WorkOrder"); rows.hasNext();) {
			Row workOrder = (Row) rows.next();
			Long woId = (Long) workOrder.get("WORKORDERID");
			// The check queries once more for each request, and a request the user may not see is
			// dropped silently.
			if (WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("id", woId);
				entry.put("title", workOrder.get("TITLE"));
				entry.put("status", requests.getValue("StatusDefinition", "STATUSNAME",
						new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)));
				// Date reads the stored long as milliseconds, and a null time stays null rather
				// than failing the cast.
				entry.put("createdTime", workOrder.get("CREATEDTIME") == null ? null : new Date((Long) workOrder.get("CREATEDTIME")));
				requestList.add(entry);
			}
		}
		request.setAttribute("wsId", wsId);
		request.setAttribute("requestList", requestList);
		return mapping.findForward("success");
	}
}
