package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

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

	/** The asset CIs standing in a site of the signed-in user's accounts, id to name. */
	public Map getAllCIsInUserSite() throws Exception {
		SelectQuery query = getAllAssetCIsSQL();
		query.addSelectColumn(Column.getColumn("CI", "*"));
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("CI", "SITEID"),
				ServiceDeskUtil.getInstance().getAllSite(true).keySet().toArray(), QueryConstants.IN)));
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "CI", "CIID", "CINAME");
	}
}
