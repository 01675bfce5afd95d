/*
 * Supplies the list view's query: all columns of every SLADefinition row, with no filter, sorted
 * ascending by SLA name. The view context is never read, so every caller gets the same query.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The SLA list: every SLA, by name.
 */
public class SLADefListViewController implements ViewController {
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SLADefinition"));
		query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "SLANAME"), true));
		return query;
	}
}
