package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * The signed-in user, the settings in GlobalConfig and the messages of a page.
 */
public class ServiceDeskUtil {
	protected ServiceDeskUtil() {
	}

	/** The help-desk instance, which this edition extends. */
	public static ServiceDeskUtil getInstance() {
		return HdServiceDeskUtil.getInstance();
	}

	/** This is the MSP edition. */
	public static boolean isMSPLicense() {
		return true;
	}

	/** The support-center edition is not this one. */
	public static boolean isSCPLicense() {
		return false;
	}

	/** The request being served on this thread, or null. */
	protected static HttpServletRequest getCurrentRequest() {
		return (HttpServletRequest) MSPThreadLocal.get().get("15");
	}

	/** The signed-in user of the request being served, or null outside a request. */
	public Long getUserId() {
		HttpServletRequest request = getCurrentRequest();
		return request == null ? null : getLoggedInUserID(request);
	}

	public Long getLoggedInUserID(HttpServletRequest request) {
		return (Long) request.getAttribute("USER_ID");
	}

	/** "Technician" or "Requester", or null for an unknown user. */
	public String getUserType(Long userId) throws Exception {
		Object type = DBUtilities.getInstance().getResultObject("SDUser",
				new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "USERTYPE");
		return (String) type;
	}

	public String getUserType() throws Exception {
		return getUserType(getUserId());
	}

	public boolean isTechnicianCheck(Long userId) throws Exception {
		return "Technician".equals(getUserType(userId));
	}

	public boolean isTechnician() throws Exception {
		return isTechnicianCheck(getUserId());
	}

	public boolean isUserContainsRole(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserId());
	}

	public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** Whether a GlobalConfig parameter holds "true"; false when it is missing. */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		DataObject config = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
		Row row = config.getRow("GlobalConfig");
		if (row == null) {
			row = new Row("GlobalConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			row.set("PARAMVALUE", value);
			config.addRow(row);
		} else {
			row.set("PARAMVALUE", value);
			config.updateRow(row);
		}
		ResourcesUtil.getInstance().update(config);
	}

	/** Whether an optional module is switched on (GlobalConfig category Modules). */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		return getGlobalConfigParamValueAsBooleanLiteral("Modules", moduleName);
	}

	public String getSiteName(Long siteId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("SDOrganization",
				new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL), "NAME");
	}

	/** The key column to value column of the table's rows. */
	public Hashtable getAsHashtable(DataObject dataObject, String tableName, String keyColumn, String valueColumn) throws Exception {
		Hashtable table = new Hashtable();
		for (Iterator rows = dataObject.getRows(tableName); rows.hasNext();) {
			Row row = (Row) rows.next();
			if (row.get(keyColumn) != null && row.get(valueColumn) != null) {
				table.put(row.get(keyColumn), row.get(valueColumn));
			}
		}
		return table;
	}

	public ResourceBundle getResourceBundleObject(HttpServletRequest request) {
		return ResourcesUtil.getInstance().getResourceBundle(request);
	}

	/** Shows the message as the outcome of the page's operation. */
	public static void addSuccessMessage(HttpServletRequest request, String message) {
		request.setAttribute("operation_success", message);
	}

	/** Shows the message as the failure of the page's operation; the flag is kept for callers. */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean isHtmlEscaped) {
		request.setAttribute("operation_failed", message);
	}

	/**
	 * An instance of the class the setting "util.KEY" names (e.g. util.REQUESTOPERATION_UTIL), else
	 * of defaultClassName; null when neither names one.
	 */
	public Object getUtilClassInstance(String key, String defaultClassName) throws Exception {
		String className = ServerStartup.getSetting("util." + key, defaultClassName);
		return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** The sites the user serves (UserSiteMapping). */
	public Vector<Long> getUserSiteMappingCache(Long userId) throws Exception {
		return DBUtilities.getInstance().getResultVector("UserSiteMapping",
				new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL), "SITEID");
	}

	/** Requests, users and assets of this edition always belong to sites. */
	public boolean isSiteEnabled() {
		return true;
	}

	/** The user's site (a requester's department site, a technician's first site), 0 for none, -1 for an unknown user. */
	public Long getUserSite(Long userId) throws Exception {
		String type = getUserType(userId);
		if (type == null) {
			return -1L;
		}
		Long siteId = getRequesterSite(userId);
		if (siteId == -1L && "Technician".equals(type)) {
			Vector<Long> sites = getUserSiteMappingCache(userId);
			siteId = sites.isEmpty() ? -1L : sites.get(0);
		}
		return siteId == -1L ? 0L : siteId;
	}

	/** The site of the user's department, -1 when the user has none. */
	public Long getRequesterSite(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.NOT_EQUAL)));
		Row row = DataAccessUtil.getInstance().get(query).getRow("DepartmentDefinition");
		return row == null ? -1L : (Long) row.get("SITEID");
	}

	/** A technician without the SDAdmin role works only in the sites he serves. */
	public boolean isRestrictedAccess() throws Exception {
		return isTechnician() && !isUserContainsRole("SDAdmin");
	}

	/** Whether the user may work in the site: SDAdmin everywhere, a technician in his sites, others in their own site. */
	public boolean isUserPermittedForSite(String siteId, String userId) throws Exception {
		Long user = Long.valueOf(userId);
		Long site = Long.valueOf(siteId);
		if (isTechnicianCheck(user)) {
			return isUserContainsRole("SDAdmin", user) || getUserSiteMappingCache(user).contains(site);
		}
		return site.equals(getRequesterSite(user));
	}

	public boolean isSalesRepSDUserType() throws Exception {
		return "SalesRep".equals(getUserType());
	}

	/** The id to name map as a list of entries for a drop-down, led by (0, defaultLabel) when one is given. */
	public static ArrayList getAsArrayListWithDefault(Map map, String defaultLabel) {
		ArrayList list = new ArrayList();
		if (defaultLabel != null) {
			list.add(new AbstractMap.SimpleEntry(0L, defaultLabel));
		}
		for (Object entry : map.entrySet()) {
			list.add(new AbstractMap.SimpleEntry((Map.Entry) entry));
		}
		return list;
	}
}
