package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Vector;

/**
 * Accounts (customers of the MSP), their sites, and which accounts a user works with.
 * Technicians with the SDAdmin role work with every account, other technicians with the accounts
 * of the sites they serve (UserSiteMapping), requesters with the account of their department's site.
 */
public class AccountUtil {
	private static AccountUtil util;

	protected AccountUtil() {
	}

	public static synchronized AccountUtil getInstance() {
		if (util == null) {
			util = new AccountUtil();
		}
		return util;
	}

	/** The account of the MSP's own organization. */
	public Long getMSPOrganization() throws Exception {
		return Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MSP_ORGANIZATION", "MSPSettings"));
	}

	public String getAccountName(Long accountId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "ORG_NAME");
	}

	/** Every account, id to name, ordered by name. */
	public Map getAllAccounts_ReadOnly() throws Exception {
		return accounts(null);
	}

	/** The accounts the user works with, id to name, ordered by name. */
	public Map getAllAccounts(Long userId) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (sdUtil.isTechnicianCheck(userId)) {
			if (sdUtil.isUserContainsRole("SDAdmin", userId)) {
				return accounts(null);
			}
			Criteria siteCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL);
			Object[] sites = DBUtilities.getInstance().getResultVector("UserSiteMapping", siteCriteria, "SITEID").toArray();
			Criteria accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), sites, QueryConstants.IN);
			return accounts(DBUtilities.getInstance().getResultVector("AccountSiteMapping", accountCriteria, "ACCOUNTID").toArray());
		}
		Long accountId = getRequesterAccount(userId);
		return accounts(accountId == null ? new Object[0] : new Object[] {accountId});
	}

	private Map accounts(Object[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		if (accountIds != null) {
			query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIds, QueryConstants.IN));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
		Map<Long, String> accounts = new LinkedHashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AccountDefinition"); rows.hasNext();) {
			Row row = (Row) rows.next();
			accounts.put((Long) row.get("ORG_ID"), (String) row.get("ORG_NAME"));
		}
		return accounts;
	}

	/** The ids of the accounts the user works with. */
	public ArrayList getUserAccounts(Long userId) throws Exception {
		return new ArrayList(getAllAccounts(userId).keySet());
	}

	/** The account of the requester's department's site, else the account the requester is mapped to. */
	public Long getRequesterAccount(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		Row row = DataAccessUtil.getInstance().get(query).getRow("AccountSiteMapping");
		if (row != null) {
			return (Long) row.get("ACCOUNTID");
		}
		return (Long) DBUtilities.getInstance().getResultObject("RequesterAccountMapping",
				new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/** The account owning the site, or null (also for a null site). */
	public Long getAccountForSite(Long siteId) throws Exception {
		if (siteId == null) {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping",
				new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/** Whether the current user works with the account. */
	public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
		return isUserPermittedForAccount(Long.valueOf(accountId), null);
	}

	/** Whether the user (the current one when null) works with the account. */
	public boolean isUserPermittedForAccount(Long accountId, Long userId) throws Exception {
		return getUserAccounts(userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId).contains(accountId);
	}

	/** The technicians serving a site of the accounts. */
	public ArrayList getAccountTechIds(Long[] accountIds, Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		query.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("UserSiteMapping", "SDUser", new String[] {"USERID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Technician", QueryConstants.EQUAL)));
		ArrayList<Long> techIds = new ArrayList<Long>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("UserSiteMapping"); rows.hasNext();) {
			Long techId = (Long) ((Row) rows.next()).get("USERID");
			if (!techIds.contains(techId)) {
				techIds.add(techId);
			}
		}
		return techIds;
	}

	/** The sites of the account, id to name, ordered by name. */
	public Map getSitesForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		Map<Long, String> sites = new LinkedHashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization"); rows.hasNext();) {
			Row row = (Row) rows.next();
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	/** The site of the account with that name, or null. */
	public Long getSiteId(String accountName, String siteName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false)));
		Row row = DataAccessUtil.getInstance().get(query).getRow("AccountSiteMapping");
		return row == null ? null : (Long) row.get("SITEID");
	}

	/** The site of that name in the account, created there when missing. */
	public Long getOrCreateSite(String siteName, String accountName) throws Exception {
		Long siteId = getSiteId(accountName, siteName);
		if (siteId == null) {
			Long accountId = (Long) DBUtilities.getInstance().getResultObject("AccountDefinition",
					new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false), "ORG_ID");
			DataObject site = DataAccessUtil.getInstance().constructDataObject();
			Row organization = new Row("SDOrganization");
			organization.set("NAME", siteName);
			Row siteRow = new Row("SiteDefinition");
			siteRow.set("SITEID", organization.get("ORG_ID"));
			Row mapping = new Row("AccountSiteMapping");
			mapping.set("ACCOUNTID", accountId);
			mapping.set("SITEID", organization.get("ORG_ID"));
			site.addRow(organization);
			site.addRow(siteRow);
			site.addRow(mapping);
			ResourcesUtil.getInstance().add(site);
			siteId = (Long) organization.get("ORG_ID");
		}
		return siteId;
	}

	/** The accounts of the signed-in user, id to name. */
	public Map getAllAccounts() throws Exception {
		return getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	/** The technicians serving a site of the accounts, id to name; blocked ones too when asked. */
	public Map getAccountTechs(Long[] accountIds, Long userId, boolean withBlocked) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), getAccountTechIds(accountIds, userId).toArray(), QueryConstants.IN);
		if (!withBlocked) {
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** The sites, each named "account, site". */
	public Map getSiteHashWithAccountName(Map sites) throws Exception {
		Map named = new LinkedHashMap();
		for (Object siteId : sites.keySet()) {
			named.put(siteId, getAccountName(getAccountForSite((Long) siteId)) + ", " + sites.get(siteId));
		}
		return named;
	}

	/** The accounts owning the sites, id to name. */
	public Map getAccountsForSites(ArrayList siteIds) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteIds.toArray(), QueryConstants.IN);
		return accounts(DBUtilities.getInstance().getResultVector("AccountSiteMapping", criteria, "ACCOUNTID").toArray());
	}

	/**
	 * The accounts' additional fields for business rules: [0] criteria keys ("ACC_" + column), [1] labels,
	 * [2] descriptions, [3] columns, [4] default values, [5] field types, [6] mandatory flags, [7] column to
	 * its pick-list values.
	 */
	public Vector getAccAddFieldForBR() throws Exception {
		Vector fields = new Vector();
		for (int i = 0; i < 7; i++) {
			fields.add(new Vector());
		}
		String[] columns = {null, "LABEL", "DESCRIPTION", "COLUMNNAME", "DEFAULTVALUE", "FIELDTYPE", "ISMANDATORY"};
		Map pickLists = new HashMap();
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountAdditionalFields"));
		query.addSelectColumn(Column.getColumn("AccountAdditionalFields", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountAdditionalFields", "COLUMNNAME"), true));
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AccountAdditionalFields"); rows.hasNext();) {
			Row row = (Row) rows.next();
			((Vector) fields.get(0)).add("ACC_" + row.get("COLUMNNAME"));
			for (int i = 1; i < columns.length; i++) {
				((Vector) fields.get(i)).add(row.get(columns[i]));
			}
			SelectQuery values = new SelectQueryImpl(Table.getTable("AccountFieldPickList"));
			values.addSelectColumn(Column.getColumn("AccountFieldPickList", "*"));
			values.setCriteria(new Criteria(Column.getColumn("AccountFieldPickList", "COLUMNNAME"), row.get("COLUMNNAME"), QueryConstants.EQUAL));
			values.addSortColumn(new SortColumn(Column.getColumn("AccountFieldPickList", "ORDERINDEX"), true));
			Vector pickList = new Vector();
			for (Iterator it = DataAccessUtil.getInstance().get(values).getRows("AccountFieldPickList"); it.hasNext();) {
				pickList.add(((Row) it.next()).get("OPTIONVALUE"));
			}
			pickLists.put(row.get("COLUMNNAME"), pickList);
		}
		fields.add(pickLists);
		return fields;
	}

	/** At most count sites of the account whose name contains the text (starts with it when not containsMatch). */
	public Map<Long, String> getAllMatchingSites(Long accountId, boolean containsMatch, int count, String partialText) throws Exception {
		Map<Long, String> matching = new LinkedHashMap<Long, String>();
		String text = partialText == null ? "" : partialText.toLowerCase();
		Map<Long, String> sites = getSitesForAccount(accountId);
		for (Map.Entry<Long, String> site : sites.entrySet()) {
			String name = site.getValue().toLowerCase();
			if (matching.size() < count && (containsMatch ? name.contains(text) : name.startsWith(text))) {
				matching.put(site.getKey(), site.getValue());
			}
		}
		return matching;
	}

	/** The users of the account (requesters of its sites) who hold the role, by id. */
	public List<Long> getAccountUsersWithRole(Long accountId, String roleName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUserRole", "USER_ID"), true));
		List<Long> users = new ArrayList<Long>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AaaUserRole"); rows.hasNext();) {
			Long userId = (Long) ((Row) rows.next()).get("USER_ID");
			if (accountId != null && accountId.equals(getRequesterAccount(userId))) {
				users.add(userId);
			}
		}
		return users;
	}

	/** The account's point of contact: its first user with the SDPointOfContact role, or null. */
	public Long getPointOfContactForAccount(Long accountId) throws Exception {
		List<Long> contacts = getAccountUsersWithRole(accountId, "SDPointOfContact");
		return contacts.isEmpty() ? null : contacts.get(0);
	}
}
