/*
 * Serves the history page of one CI. It first checks that the logged-in user may see the CI, then
 * reads every CIHistory row of that CI sorted by HISTORYID and copies each row into a column-name
 * map. The list goes to the request as ciHistory, along with ciId and the display name ciName. The
 * forward is passed with the CI id to forwardFor, inherited from ViewCIDetailsAction.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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
 * The history of a CI (parameter ciId): its operations, oldest first, on the CI type's tab.
 */
public class ViewCIHistoryDetailsAction extends ViewCIDetailsAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long ciId = getCIId(request);
		// The access check runs before any history query, so a user without access gets the
		// AuthError forward and no request attributes are set.
		if (!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), ciId)) {
			return mapping.findForward("AuthError");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("CIHistory"));
		query.addSelectColumn(Column.getColumn("CIHistory", "*"));
		query.setCriteria(new Criteria(Column.getColumn("CIHistory", "CIID"), ciId, QueryConstants.EQUAL));
		// true sorts ascending, so the lowest HISTORYID comes first in the list.
		query.addSortColumn(new SortColumn(Column.getColumn("CIHistory", "HISTORYID"), true));
		List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("CIHistory"); rows.hasNext();) {
			Row row = (Row) rows.next();
			Map<String, Object> entry = new HashMap<String, Object>();
			// Every column of the row is copied, so the view reads values such as OPERATION or
			// DESCRIPTION by column name from plain maps rather than from persistence rows.
			for (String column : row.getColumns()) {
				entry.put(column, row.get(column));
			}
			history.add(entry);
		}
		request.setAttribute("ciId", ciId);
		request.setAttribute("ciName", CMDBUtil.getInstance().getCINameToDisplay(ciId));
		request.setAttribute("ciHistory", history);
		return forwardFor(mapping.findForward("ViewCIHistory"), ciId);
	}
}
