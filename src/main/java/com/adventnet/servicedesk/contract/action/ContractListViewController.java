/*
 * Builds the query for the maintenance contracts list view: every column of MaintenanceContract,
 * sorted ascending by contract name.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The maintenance contracts list: every contract, by name.
 */
public class ContractListViewController implements ViewController {
	/**
	 * No criteria is set, so every contract row is listed whatever the view context holds.
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		query.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), true));
		return query;
	}
}
