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
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.UserTransaction;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import java.util.ArrayList;
import java.util.Map;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.Arrays;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import java.util.AbstractMap;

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
		return (String) DBUtilities.getInstance().getResultObject("SDUser",
				new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "USERTYPE");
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

	/** Rolls back the thread's running transaction; logs the message when that fails. */
	public static void rollback(String logMessage) {
		try {
			UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
			if (transaction.getStatus() == Status.STATUS_ACTIVE) {
				transaction.rollback();
			}
		} catch (Exception e) {
			Logger.getLogger(ServiceDeskUtil.class.getName()).log(Level.SEVERE, logMessage, e);
		}
	}

	/** The sites the technician serves. */
	public Vector getAssociatedSites(Long userId) throws Exception {
		return DBUtilities.getInstance().getResultVector("UserSiteMapping",
				new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL), "SITEID");
	}

	/** Whether the CMDB module is on: it is unless GlobalConfig Modules/CMDB says false. */
	public boolean isCMDBEnabled(HttpServletRequest request) throws Exception {
		return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB", "Modules"));
	}

	/** The regions of the organization, id to name. */
	public Map getOrgRegion() throws Exception {
		return getAsHashtable(DataAccessUtil.getInstance().get("RegionDefinition", null), "RegionDefinition", "REGIONID", "REGIONNAME");
	}

	/** The id to name map as CommonListForms ordered by name, also put on the request under the attribute name. */
	public static ArrayList getAsArrayList(Map map, HttpServletRequest request, String attributeName) {
		ArrayList<CommonListForm> list = new ArrayList<CommonListForm>();
		for (Object one : map.entrySet()) {
			Map.Entry entry = (Map.Entry) one;
			CommonListForm item = new CommonListForm();
			item.setId(String.valueOf(entry.getKey()));
			item.setName(String.valueOf(entry.getValue()));
			list.add(item);
		}
		list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		request.setAttribute(attributeName, list);
		return list;
	}

	/** The tab the user works in: the request's tab parameter, kept in the session for the next requests. */
	public String getUserTabMapValue() {
		HttpServletRequest request = getCurrentRequest();
		if (request == null) {
			return null;
		}
		if (request.getParameter("tab") != null) {
			request.getSession().setAttribute("userTab", request.getParameter("tab"));
		}
		return (String) request.getSession().getAttribute("userTab");
	}

	/** Whose requests the requester may view besides their own (UserAdminUtil.MANAGERROLE_*), or null. */
	public Integer getManagerRoleFor(Long userId) throws Exception {
		return (Integer) DBUtilities.getInstance().getResultObject("SDUser",
				new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "MANAGERROLE");
	}

	private static final SDAuthorizationUtil AUTHORIZATION_UTIL = new SDAuthorizationUtil();

	public static SDAuthorizationUtil getSDAuthorizationUtil() {
		return AUTHORIZATION_UTIL;
	}

	/**
	 * Writes an entry of the system log for the signed-in user. logType: 1 error, 2 information;
	 * operation: 1 added, 2 updated, 3 deleted.
	 */
	public void populateSystemLog(String module, String subModule, String message, String detail, int logType, int operation) throws Exception {
		DataObject log = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("SUBMODULE", subModule);
		row.set("MESSAGE", message);
		row.set("DETAIL", detail);
		row.set("LOGTYPE", logType);
		row.set("OPERATION", operation);
		row.set("USERID", getUserId());
		row.set("LOGTIME", System.currentTimeMillis());
		log.addRow(row);
		ResourcesUtil.getInstance().add(log);
	}

	/**
	 * Shows the message of the table that fits the database error: ER_ROW_IS_REFERENCED for a row
	 * that others refer to (23503), ER_NO_DATA_EXISTS for a missing row (2000), else Default_Message.
	 */
	public void handleException(int errorCode, HttpServletRequest request, Hashtable messages) {
		Object message = messages.get(errorCode == 23503 ? "ER_ROW_IS_REFERENCED" : errorCode == 2000 ? "ER_NO_DATA_EXISTS" : "Default_Message");
		addFailureMessage(request, String.valueOf(message != null ? message : messages.get("Default_Message")), true);
	}

	/** The user of the v3 API call being served, else the signed-in user of the request. */
	public Long getUserIdFromAPIContext() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		return apiRequest != null ? apiRequest.userId : getUserId();
	}

	/** The organization set up on the organization details page (the MSP organization): its SDOrganization row. */
	public DataObject getOrganizationDO() throws Exception {
		return DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),
				AccountUtil.getInstance().getMSPOrganization(), QueryConstants.EQUAL));
	}

	/** Which logo the page shows: the GlobalConfig value of the category and parameter, or null. */
	public String showLogo(String category, String parameter) throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** The site whose settings are the defaults (GlobalConfig MSPSettings DEFAULT_SITE), or null when none is set. */
	public Long getDefaultSiteId() throws Exception {
		String siteId = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_SITE", "MSPSettings");
		return siteId == null ? null : Long.valueOf(siteId);
	}

	/** Active users of the type, with their AaaUser row, by name. */
	private SelectQuery activeUsers(String userType) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERTYPE"), userType, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return query;
	}

	/** Active requesters whose department is in one of the sites, id to name. */
	public Map getRequestersForSites(Object[] siteIds) throws Exception {
		SelectQuery query = activeUsers("Requester");
		query.addJoin(new Join("SDUser", "UserDepartment", new String[] {"USERID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN));
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, QueryConstants.IN)));
		return getAsHashtable(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** Active technicians, id to name. */
	public Map getAllTechnician() throws Exception {
		return getAsHashtable(DataAccessUtil.getInstance().get(activeUsers("Technician")), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** Departments of the site (all departments for null), id to name. */
	public Map getDepartmentsForSLA(Long siteId) throws Exception {
		Criteria criteria = siteId == null ? null : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		return getAsHashtable(DataAccessUtil.getInstance().get("DepartmentDefinition", criteria), "DepartmentDefinition", "DEPTID", "DEPTNAME");
	}

	/** Sites by name, id to name: those of the accounts the signed-in user works with, or every site. */
	public Map getAllSite(boolean userSitesOnly) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		if (userSitesOnly) {
			query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),
					AccountUtil.getInstance().getUserAccounts(getUserId()).toArray(), QueryConstants.IN));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		Map<Long, String> sites = new LinkedHashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization"); rows.hasNext();) {
			Row row = (Row) rows.next();
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	/** The SDOrganization rows of all sites, kept until a site changes. */
	public DataObject getAllSiteDoFromCache() throws Exception {
		DataObject sites = (DataObject) CacheUtil.getFromCache("ALL_SITES");
		if (sites == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
			query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			sites = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToCache("ALL_SITES", sites, Arrays.asList("SDOrganization", "SiteDefinition"));
		}
		return sites;
	}

	/** The account of the MSP's own organization. */
	public Object getAvailableOrganization() throws Exception {
		return AccountUtil.getInstance().getMSPOrganization();
	}

	/** Records an error of a module in the error log. */
	public void populateErrorLog(String module, String message, String details) throws Exception {
		DataObject log = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("ErrorLog");
		row.set("MODULE", module);
		row.set("MESSAGE", message);
		row.set("DETAILS", details);
		log.addRow(row);
		ResourcesUtil.getInstance().add(log);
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

	/** Whether Zoho Assist is switched on: it is unless GlobalConfig Modules/ZohoAssist says false. */
	public boolean isZohoAssistEnabled() throws Exception {
		return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZohoAssist", "Modules"));
	}

	public String getUserName(Long userId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("AaaUser",
				new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
	}

	/** The user's mail signature (SDUser SIGNATURE), "" when none. */
	public static String getUserSignature(String userId) throws Exception {
		Object signature = DBUtilities.getInstance().getResultObject("SDUser",
				new Criteria(Column.getColumn("SDUser", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL), "SIGNATURE");
		return signature == null ? "" : signature.toString();
	}

	/** The text for an HTML body: its line breaks become <br>. */
	public String getModifiedDescForHTMLArea(String description) {
		return description == null ? "" : description.replace("\r\n", "<br>").replace("\n", "<br>");
	}

	/** Notification mail of this edition is HTML. */
	public boolean isHtmlEnabledForNotification() {
		return true;
	}

	/** The scheme of the request being served, http outside a request. */
	public String getScheme() {
		HttpServletRequest request = getCurrentRequest();
		return request == null ? "http" : request.getScheme();
	}
}
