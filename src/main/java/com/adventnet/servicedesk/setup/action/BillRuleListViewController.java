/*
 * Builds the query behind the bill rules list view: every BillRule column, only rows whose
 * ISDELETED is false, sorted ascending by BILLRULENAME. Nothing here runs the query;
 * fetchAndCacheSelectQuery only returns it.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The bill rules list: the rules not marked deleted, by name.
 */
public class BillRuleListViewController implements ViewController {
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("BillRule"));
		query.addSelectColumn(Column.getColumn("BillRule", "*"));
		// Rules flagged ISDELETED true are filtered out, so a rule marked deleted never appears in
		// this list.
		query.setCriteria(new Criteria(Column.getColumn("BillRule", "ISDELETED"), false, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("BillRule", "BILLRULENAME"), true));
		return query;
	}
}
