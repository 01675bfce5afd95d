package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Queries of the CMDB's asset CIs: the CIs that stand for an asset (a Resources row).
 */
public class HdCMDBUtil {
	private static HdCMDBUtil util = new HdCMDBUtil();

	private HdCMDBUtil() {
	}

	public static HdCMDBUtil getInstance() {
		return util;
	}

	/** CI joined to its asset, with the criteria that the asset exists; callers add the columns. */
	public SelectQuery getAllAssetCIsSQL() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		query.addJoin(new Join("CI", "Resources", new String[] {"CIID"}, new String[] {"CIID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), null, QueryConstants.NOT_EQUAL));
		return query;
	}
}
