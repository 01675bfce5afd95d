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

	/** The account's default site (AccountDefinition.DEFAULTSITEID), else its first site; null when it has none. */
	public Long getDefaultSiteForAccount(Long accountId) throws Exception {
		Long siteId = (Long) DBUtilities.getInstance().getResultObject("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "DEFAULTSITEID");
		if (siteId == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
			query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			query.addSortColumn(new SortColumn(Column.getColumn("AccountSiteMapping", "SITEID"), true));
			Row row = DataAccessUtil.getInstance().get(query).getRow("AccountSiteMapping");
			siteId = row == null ? null : (Long) row.get("SITEID");
		}
		return siteId;
	}

	/** The account of that name in any letter case, or null. */
	public Long getMSPAccountIdLowerCase(String accountName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false), "ORG_ID");
	}

	public Map getSitesForAccount(Long accountId, Long userId) throws Exception {
		return getSitesForAccounts(new Long[] {accountId}, userId, false);
	}

	/** The sites of the account the user may work in; withoutAccount adds the sites of no account. */
	public Map getSitesForAccount(Long accountId, Long userId, boolean withoutAccount) throws Exception {
		return getSitesForAccounts(new Long[] {accountId}, userId, withoutAccount);
	}

	public Map getSitesForAccounts(Long[] accountIds, Long userId, boolean withoutAccount) throws Exception {
		Map sites = new LinkedHashMap();
		for (Long accountId : accountIds) {
			sites.putAll(getSitesForAccount(accountId));
		}
		if (withoutAccount) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
			query.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
			sites.putAll(ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "SDOrganization", "ORG_ID", "NAME"));
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (sdUtil.isTechnicianCheck(userId) && !sdUtil.isUserContainsRole("SDAdmin", userId)) {
			sites.keySet().retainAll(sdUtil.getUserSiteMappingCache(userId));
		}
		return sites;
	}
}
