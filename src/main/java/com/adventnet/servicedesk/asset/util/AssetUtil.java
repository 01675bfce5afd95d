package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Hashtable;

/**
 * Assets and the sites they stand in.
 */
public class AssetUtil {
	private static AssetUtil util;

	protected AssetUtil() {
	}

	public static synchronized AssetUtil getInstance() {
		if (util == null) {
			util = new AssetUtil();
		}
		return util;
	}

	/** The site of the CI, or null. */
	public Long getSiteId(Long ciId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL), "SITEID");
	}

	/** The workstations of the site (of no site when it is null), resource id to name. */
	public Hashtable getWorkstationForSite(Long siteId) throws Exception {
		return getWorkstations(new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL));
	}

	/** The workstations of the account's sites, or every workstation when the account is null. */
	public Hashtable getAllWorkstation(Long accountId) throws Exception {
		return getWorkstations(accountId == null ? null
				: new Criteria(Column.getColumn("Resources", "SITEID"), AccountUtil.getInstance().getSitesForAccount(accountId).keySet().toArray(), QueryConstants.IN));
	}

	/** Assets whose CI is of the workstation type, resource id to name. */
	private Hashtable getWorkstations(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "CI", new String[] {"CIID"}, new String[] {"CIID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		Long typeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
		query.setCriteria(new Criteria(Column.getColumn("CI", "CITYPEID"), typeId, QueryConstants.EQUAL).and(criteria));
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "Resources", "RESOURCEID", "RESOURCENAME");
	}

	/** The site of the department, or null. */
	public Long getSiteDepartment(Long deptId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition",
				new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID");
	}
}
