package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;

/**
 * MSP permissions and lookups shared by the screens.
 */
public class MSPDeskUtil {
	private static MSPDeskUtil util;

	protected MSPDeskUtil() {
	}

	public static synchronized MSPDeskUtil getInstance() {
		if (util == null) {
			util = new MSPDeskUtil();
		}
		return util;
	}

	/** Whether SLAs are tied to service plans (GlobalConfig MSPSettings/SLA_BY_SERVICEPLAN). */
	public boolean isSLAbyServicePlanEnabled() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MSPSettings", "SLA_BY_SERVICEPLAN");
	}

	/**
	 * Whether the current user works with the account of the entity: for module "Contract" the
	 * maintenance contract's account. A new entity (no id) or one without an account is allowed.
	 */
	public boolean isUserAuthorised(String entityId, String module) throws Exception {
		if (entityId == null || entityId.isEmpty()) {
			return true;
		}
		if (!"Contract".equals(module) || !entityId.matches("\\d+")) {
			return false;
		}
		Long accountId = (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping",
				new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), Long.valueOf(entityId), QueryConstants.EQUAL), "ACCOUNTID");
		return accountId == null || AccountUtil.getInstance().isUserPermittedForAccount(accountId, null);
	}

	/** The persistence layer that deletes rows by criteria and refuses rows that others refer to. */
	public DataAccessUtil getMSPPersistenceRemote() {
		return ResourcesUtil.getInstance();
	}

	/** Whether the MSP organization's problems are shown to the accounts (MSPSettings SHOW_MSP_PROBLEMS). */
	public boolean showMSPProblems() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MSPSettings", "SHOW_MSP_PROBLEMS");
	}

	/** Whether the MSP organization's CABs serve every account too (ChangeConfigurations DEFAULT_CAB). */
	public boolean isDefaultCABFeatureEnabled() throws Exception {
		return "true".equalsIgnoreCase((String) DBUtilities.getInstance().getResultObject("ChangeConfigurations",
				new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), "DEFAULT_CAB",
						QueryConstants.EQUAL), "PARAMVALUE"));
	}

	/** Whether the current user may see the billing contracts associated with requests. */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isTechnician() && (sdUtil.isUserContainsRole("ViewContract") || sdUtil.isUserContainsRole("AddBillingContract"));
	}

	/**
	 * Sets which per-account notifications the accounts have ("bulkassociate"): each account's copy
	 * of every default notification (a NotificationContent row mapped to no account) is enabled when
	 * its type is listed and disabled otherwise; a missing copy is made from the default. Account 0
	 * stands for every account and the defaults themselves.
	 */
	public void updateNotificationStatus(String[] notificationTypes, Object[] accountIds, String action) throws Exception {
		List<String> enabled = Arrays.asList(notificationTypes);
		List<Long> accounts = new ArrayList<Long>();
		for (Object accountId : accountIds) {
			if (Long.valueOf(accountId.toString()) == 0L) {
				accounts.add(null);
				accounts.addAll(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet());
			} else {
				accounts.add(Long.valueOf(accountId.toString()));
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] {"NOTIFICATIONCONTENTID"},
				new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
		DataObject notifications = DataAccessUtil.getInstance().get(query);
		Criteria ofDefaults = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);
		List<Row> defaults = new ArrayList<Row>();
		for (Iterator rows = notifications.getRows("NotificationContent", ofDefaults); rows.hasNext();) {
			defaults.add((Row) rows.next());
		}
		for (Row template : defaults) {
			Object type = template.get("NOTIFICATIONTYPE");
			for (Long accountId : accounts) {
				Row row = notifications.getRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
				if (row == null) {
					row = new Row("NotificationContent");
					for (String column : new String[] {"NOTIFICATIONTYPE", "SUBJECT", "CONTENT", "ESCALATETOID"}) {
						row.set(column, template.get(column));
					}
					Row mapping = new Row("NotifyRulesAccountMapping");
					mapping.set("NOTIFICATIONID", row.get("NOTIFICATIONCONTENTID"));
					mapping.set("ACCOUNTID", accountId);
					notifications.addRow(row);
					notifications.addRow(mapping);
				} else {
					notifications.updateRow(row);
				}
				row.set("ISENABLED", enabled.contains(type));
			}
		}
		ResourcesUtil.getInstance().update(notifications);
	}

	/** Departments of the accounts' sites (every department for null), id to name. */
	public Map getDepartmentsForAccounts(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		if (accountIds != null) {
			query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		}
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "DepartmentDefinition", "DEPTID", "DEPTNAME");
	}

	/**
	 * Categories, subcategories or items (the table) by name, id to name: of every account for null
	 * accounts, else those of the accounts' categories and, withCommon, of the categories of no account.
	 */
	private LinkedHashMap categoryNames(String table, String idColumn, String nameColumn, Long[] accountIds, boolean withCommon, boolean activeOnly) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		if ("ItemDefinition".equals(table)) {
			query.addJoin(new Join("ItemDefinition", "SubCategoryDefinition", new String[] {"SUBCATEGORYID"}, new String[] {"SUBCATEGORYID"}, Join.INNER_JOIN));
		}
		if (!"CategoryDefinition".equals(table)) {
			query.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, Join.INNER_JOIN));
		}
		query.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(table, "*"));
		Criteria criteria = activeOnly ? new Criteria(Column.getColumn(table, "ISDELETED"), false, QueryConstants.EQUAL) : null;
		if (accountIds != null) {
			Criteria accounts = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
			if (withCommon) {
				accounts = accounts.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
			}
			criteria = criteria == null ? accounts : criteria.and(accounts);
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(table, nameColumn), true));
		LinkedHashMap names = new LinkedHashMap();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows(table); rows.hasNext();) {
			Row row = (Row) rows.next();
			names.put(row.get(idColumn), row.get(nameColumn));
		}
		return names;
	}

	private static Long[] accounts(Long accountId) {
		return accountId == null ? new Long[0] : new Long[] {accountId};
	}

	public Map getCategoryHash(Long[] accountIds, boolean withCommon, boolean activeOnly) throws Exception {
		return categoryNames("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", accountIds, withCommon, activeOnly);
	}

	/** The categories of the account (none but the common ones for null). */
	public Map getCategoryHash(Long accountId, boolean withCommon, boolean activeOnly) throws Exception {
		return getCategoryHash(accounts(accountId), withCommon, activeOnly);
	}

	public Map getSubCategoryHash(Long[] accountIds, boolean activeOnly) throws Exception {
		return categoryNames("SubCategoryDefinition", "SUBCATEGORYID", "NAME", accountIds, true, activeOnly);
	}

	public HashMap getSubCategoryHash(Long accountId, boolean activeOnly) throws Exception {
		return categoryNames("SubCategoryDefinition", "SUBCATEGORYID", "NAME", accounts(accountId), true, activeOnly);
	}

	public Map getItem(Long[] accountIds) throws Exception {
		return categoryNames("ItemDefinition", "ITEMID", "NAME", accountIds, true, true);
	}

	public Map getItem(Long accountId) throws Exception {
		return getItem(accounts(accountId));
	}

	/** Queues of the accounts' sites (every queue for null), id to name. */
	public Map getQueueListForAccounts(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addJoin(new Join("QueueDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		if (accountIds != null) {
			query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		}
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "QueueDefinition", "QUEUEID", "QUEUENAME");
	}

	/** The markings a request can get: billable or not. */
	public Map getHashForMarkRequestAs() {
		SDResourceBundle bundle = new SDResourceBundle((HttpServletRequest) MSPThreadLocal.get().get("15"));
		Map markings = new LinkedHashMap();
		markings.put(Boolean.TRUE, bundle.getString("sdp.msp.requests.markings.billable"));
		markings.put(Boolean.FALSE, bundle.getString("sdp.msp.requests.markings.nonbillable"));
		return markings;
	}

	/** The ChangeTemplate rows (active ones only when asked) of the accounts, or of every account for null. */
	public DataObject getChgTemplateAccountDO(Long[] accountIds, boolean activeOnly) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
		query.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
		Criteria criteria = activeOnly ? new Criteria(Column.getColumn("ChangeTemplate", "ISACTIVE"), true, QueryConstants.EQUAL) : null;
		if (accountIds != null) {
			query.addJoin(new Join("ChangeTemplate", "ChangeTemplateAccountMapping", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.INNER_JOIN));
			Criteria accounts = new Criteria(Column.getColumn("ChangeTemplateAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
			criteria = criteria == null ? accounts : criteria.and(accounts);
		}
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/** Technicians holding the role or a role that implies it (AaaImpliedRole), id to name. */
	public Map getTechsWithImpliedRole(String roleName) throws Exception {
		Object roleId = DBUtilities.getInstance().getResultObject("AaaRole",
				new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL), "ROLE_ID");
		Vector roleIds = DBUtilities.getInstance().getResultVector("AaaImpliedRole",
				new Criteria(Column.getColumn("AaaImpliedRole", "IMPLIED_ROLE_ID"), roleId, QueryConstants.EQUAL), "ROLE_ID");
		roleIds.add(roleId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addJoin(new Join("AaaUserRole", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserRole", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "ROLE_ID"), roleIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Technician", QueryConstants.EQUAL)));
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/**
	 * Lets the technician serve the sites (null: every site of the accounts; null accounts: those the
	 * technician is associated with in AccountTechnicianMapping); sites already served stay.
	 */
	public void associateSitesToAccountTech(Long techId, Long[] accountIds, Long[] siteIds) throws Exception {
		DBUtilities db = DBUtilities.getInstance();
		if (siteIds == null) {
			if (accountIds == null) {
				accountIds = (Long[]) db.getResultVector("AccountTechnicianMapping",
						new Criteria(Column.getColumn("AccountTechnicianMapping", "TECHNICIANID"), techId, QueryConstants.EQUAL), "ACCOUNTID").toArray(new Long[0]);
			}
			siteIds = (Long[]) db.getResultVector("AccountSiteMapping",
					new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN), "SITEID").toArray(new Long[0]);
		}
		Vector served = db.getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techId, QueryConstants.EQUAL), "SITEID");
		DataObject mappings = DataAccessUtil.getInstance().constructDataObject();
		for (Long siteId : siteIds) {
			if (!served.contains(siteId)) {
				Row row = new Row("UserSiteMapping");
				row.set("USERID", techId);
				row.set("SITEID", siteId);
				mappings.addRow(row);
				served.add(siteId);
			}
		}
		if (!mappings.isEmpty()) {
			ResourcesUtil.getInstance().add(mappings);
		}
	}

	private Long orgRoleId(String name) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "NAME"), name, QueryConstants.EQUAL), "ORGROLEID");
	}

	/** The org role whose holders are the account managers of the requester's account. */
	public Long getAccountManagersRoleId() throws Exception {
		return orgRoleId("Account Managers");
	}

	/** The org role whose holder is the point of contact of the requester's account. */
	public Long getPointOfContactRoleId() throws Exception {
		return orgRoleId("Point Of Contact");
	}

	/** The account managers (users with the SDAccountManager role) of the requester's account. */
	public ArrayList<Long> getAllAccountManagers(Long roleId, Long requesterId) throws Exception {
		return new ArrayList<Long>(AccountUtil.getInstance().getAccountUsersWithRole(AccountUtil.getInstance().getRequesterAccount(requesterId), "SDAccountManager"));
	}

	/** The account of the request, or null. */
	public Long getWOAccountId(Long woId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping",
				new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	public Long getSiteForWorkOrder(Long woId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder",
				new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL), "SITEID");
	}

	/** The account whose support address (AccountDefinition.SUPPORT_EMAIL) the address is, or null. */
	public Long getAccountIdForEmailAddress(String emailAddress) throws Exception {
		if (emailAddress == null || emailAddress.trim().isEmpty()) {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"), emailAddress.trim(), QueryConstants.EQUAL, false), "ORG_ID");
	}

	/** The account of the first of the comma-separated addresses that is an account's support address. */
	public Long getAccountIdForEmailAddresses(String emailAddresses) throws Exception {
		for (String address : emailAddresses.split(",")) {
			Long accountId = getAccountIdForEmailAddress(address);
			if (accountId != null) {
				return accountId;
			}
		}
		return null;
	}

	/** A requester of the MSP organization itself, who raises requests for the accounts. */
	public boolean isMSPRequester(Long userId) throws Exception {
		return UserAdminUtil.getInstance().isRequester(userId)
				&& AccountUtil.getInstance().getMSPOrganization().equals(AccountUtil.getInstance().getRequesterAccount(userId));
	}

	public boolean getGlobalconfigBooleanValue(String category, String parameter) throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(category, parameter);
	}

	/** The accounts a request template is limited to; null (no limit) for no template or one of all accounts. */
	public ArrayList<Long> getAccountsForTemplate(Long templateId) throws Exception {
		ArrayList<Long> accounts = templateId == null || templateId == 0L ? null : RequestTemplateUtil.getInstance().getAccountsForTemplate(templateId);
		return accounts == null || accounts.contains(-1L) ? null : accounts;
	}

	public boolean hasPermissionToAssociateContract() throws Exception {
		return ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract");
	}

	/** Whether the user may decide himself if worklogs are billable (else the business rules decide). */
	public boolean canModifyIsBillableWorkLogField() throws Exception {
		return hasPermissionToAssociateContract();
	}

	/** Whether a v3 list (isList) or single read must be limited to the user's accounts: unless he sees every account. */
	public boolean isAccountScopingNeededForV3API(boolean isList) {
		return !canUserViewAllAccountsInAPIContext();
	}

	/** Whether the user of the API call (else the signed-in one) sees every account: an SDAdmin technician. */
	public boolean canUserViewAllAccountsInAPIContext() {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserIdFromAPIContext();
		try {
			return sdUtil.isTechnicianCheck(userId) && sdUtil.isUserContainsRole("SDAdmin", userId);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
