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
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import java.util.HashMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;
import java.util.Arrays;

/**
 * Accounts (customers of the MSP), their sites, and which accounts a user works with.
 * Technicians with the SDAdmin role work with every account, other technicians with the accounts
 * of the sites they serve (UserSiteMapping), requesters with the account of their department's site.
 */
public class AccountUtil {
	private static AccountUtil util;

	public AccountUtil() {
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

	/** The CI of the account, as a String, or null. */
	public String getCIIDForAccount(String accountId) throws Exception {
		Long ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(Long.valueOf(accountId));
		return ciId == null ? null : ciId.toString();
	}

	/** Whether the account CI is the MSP's own organization. */
	public boolean isOrganizationAccount(Long ciId) throws Exception {
		return getMSPOrganization().equals(MSPCMDBUtil.getInstance().getAccountForCI(ciId));
	}

	/** The account managers (role SDAccountManager) who work with the account, user id to name. */
	public Map getAccManagersForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserRole", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAccountManager", QueryConstants.EQUAL));
		Map<Long, String> managers = new LinkedHashMap<Long, String>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser"); rows.hasNext();) {
			Row row = (Row) rows.next();
			if (getUserAccounts((Long) row.get("USER_ID")).contains(accountId)) {
				managers.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
			}
		}
		return managers;
	}

	/** The account's id and name and, when asked, its sites (id to name). */
	public HashMap getAccountDetailsForRequest(Long accountId, boolean withSites) throws Exception {
		HashMap details = new HashMap();
		details.put("ACCOUNTID", accountId);
		details.put("ACCOUNTNAME", getAccountName(accountId));
		if (withSites) {
			details.put("SITES", getSitesForAccount(accountId));
		}
		return details;
	}

	/**
	 * Puts the account CI form on the request: the type's id, name and fields (label to CI column),
	 * the account's name when one is given, and the CI's instance attributes when a CI is given.
	 */
	public void setCIInfoPropsInRequest(HttpServletRequest request, String ciTypeId, String accountId, Long ciId) throws Exception {
		request.setAttribute("ciTypeId", ciTypeId);
		request.setAttribute("ciTypeName", CMDBUtil.getCITypeName(Long.valueOf(ciTypeId)));
		request.setAttribute("ciAttributes", MSPCMDBUtil.getInstance().getAttributeMap(Long.valueOf(ciTypeId)));
		if (accountId == null || accountId.isEmpty()) {
			request.setAttribute("accountList", getAllAccounts(ServiceDeskUtil.getInstance().getUserId()));
		} else {
			request.setAttribute("accountID", accountId);
			request.setAttribute("accountName", getAccountName(Long.valueOf(accountId)));
			if (ciId == null) {
				ciId = MSPCMDBUtil.getInstance().getCIIDForAccount(Long.valueOf(accountId));
			}
			request.setAttribute("ciId", ciId);
		}
		if (ciId != null) {
			request.setAttribute("CIInstanceAttrDO", CMDBUtil.getInstance().getInstanceAttributes(ciId));
		}
	}

	/** Puts the additional attributes of accounts on the request: the fields of the account CI type. */
	public void setAccAttrInRequest(HttpServletRequest request) throws Exception {
		Long typeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));
		request.setAttribute("accAttributes", MSPCMDBUtil.getInstance().getAttributeMap(typeId));
	}

	/** The sites of the user's accounts, id to "account, site" (or to the site's name), by account. */
	public Map getSitesForAllAccounts(Long userId, boolean withAccountName) throws Exception {
		Map<Long, String> sites = new LinkedHashMap<Long, String>();
		for (Object one : getAllAccounts(userId).entrySet()) {
			Map.Entry account = (Map.Entry) one;
			for (Object site : getSitesForAccount((Long) account.getKey()).entrySet()) {
				Map.Entry entry = (Map.Entry) site;
				sites.put((Long) entry.getKey(), withAccountName ? account.getValue() + ", " + entry.getValue() : (String) entry.getValue());
			}
		}
		return sites;
	}

	/**
	 * Removes what belongs to the account before its CI goes: its requesters with their CIs, its
	 * sites and the account itself. Requesters who raised requests are referenced, and then the
	 * account stays (DataAccessException).
	 */
	public void deleteAccountDependencies(Long accountId) throws Exception {
		DBUtilities db = DBUtilities.getInstance();
		Object[] sites = getSitesForAccount(accountId).keySet().toArray();
		Object[] departments = db.getResultVector("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites, QueryConstants.IN), "DEPTID").toArray();
		Vector users = db.getResultVector("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL), "USERID");
		users.addAll(db.getResultVector("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "DEPTID"), departments, QueryConstants.IN), "USERID"));
		Criteria requesters = new Criteria(Column.getColumn("SDUser", "USERID"), users.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Requester", QueryConstants.EQUAL));
		Object[] requesterIds = db.getResultVector("SDUser", requesters, "USERID").toArray();
		Object[] requesterCIs = db.getResultVector("SDUser", requesters, "CIID").toArray();
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterIds, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), requesterCIs, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), sites, QueryConstants.IN));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, QueryConstants.EQUAL));
	}

	/** A new list of the accounts that the item of the module ("Solution": a solution) is published to. */
	public ArrayList<Long> getAccountsForTemplates(Long itemId, String module) throws Exception {
		if (!"Solution".equals(module)) {
			throw new IllegalArgumentException("No account mapping for the module " + module);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionUGMapping"));
		query.addJoin(new Join("SolutionUGMapping", "UserGroup", new String[] {"USERGROUPID"}, new String[] {"USERGROUPID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("UserGroup", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), itemId, QueryConstants.EQUAL));
		ArrayList<Long> accounts = new ArrayList<Long>();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("UserGroup"); rows.hasNext();) {
			Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID");
			if (accountId != null && !accounts.contains(accountId)) {
				accounts.add(accountId);
			}
		}
		return accounts;
	}

	/** The ids of the accounts the user works with; not to be changed. */
	public List<Long> getUserAccounts_ReadOnly(Long userId) throws Exception {
		return java.util.Collections.unmodifiableList(getUserAccounts(userId));
	}

	/** The ids of the accounts the signed-in user works with. */
	public ArrayList getUserAccounts() throws Exception {
		return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	/** The account of that name (exact case), or null. */
	public Long getMSPAccountId(String accountName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL), "ORG_ID");
	}

	/** Whether an account other than the given one already has the name (case-insensitive). */
	public boolean checkDuplicateAccName(String accountName, String excludedAccountId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), Long.valueOf(excludedAccountId), QueryConstants.NOT_EQUAL));
		return !DataAccessUtil.getInstance().get("AccountDefinition", criteria).isEmpty();
	}

	/** Stores the account's advisory (one per account); a blank advisory removes it. */
	public void handleAdvisoryOperation(Long advisoryId, String advisory, Boolean enabled, Long accountId) throws Exception {
		DataObject advisories = DataAccessUtil.getInstance().get("AccountAdvisory",
				new Criteria(Column.getColumn("AccountAdvisory", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		Row row = advisories.getRow("AccountAdvisory");
		if (advisory == null || advisory.trim().isEmpty()) {
			if (row != null) {
				advisories.deleteRow(row);
			}
		} else {
			if (row == null) {
				row = new Row("AccountAdvisory");
				row.set("ACCOUNTID", accountId);
				advisories.addRow(row);
			} else {
				advisories.updateRow(row);
			}
			row.set("ADVISORY", advisory.trim());
			row.set("ISENABLED", Boolean.TRUE.equals(enabled));
		}
		ResourcesUtil.getInstance().update(advisories);
	}

	/** Replaces the account's mail domains by those of the request parameter mailDomains (comma or space separated), when sent. */
	public void setDomainNames(HttpServletRequest request, Long accountId) throws Exception {
		String domains = request.getParameter("mailDomains");
		if (domains == null) {
			return;
		}
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AccountMailDomains", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		DataObject rows = DataAccessUtil.getInstance().constructDataObject();
		for (String domain : new TreeSet<String>(Arrays.asList(domains.trim().toLowerCase().split("[,\\s]+")))) {
			if (!domain.isEmpty()) {
				Row row = new Row("AccountMailDomains");
				row.set("ACCOUNTID", accountId);
				row.set("DOMAINNAME", domain);
				rows.addRow(row);
			}
		}
		ResourcesUtil.getInstance().add(rows);
	}

	/** The account's mail domains, comma separated. */
	public String getMailDomains(Long accountId) throws Exception {
		List domains = DBUtilities.getInstance().getResultVector("AccountMailDomains",
				new Criteria(Column.getColumn("AccountMailDomains", "ACCOUNTID"), accountId, QueryConstants.EQUAL), "DOMAINNAME");
		return String.join(", ", domains);
	}

	/**
	 * Gives the account's outgoing mail server the sender name (none when blank); an account without
	 * one gets a row for the mail server of the settings, so that its mail carries the name.
	 */
	public void updateSenderInOutgoingMailServer(Long accountId, String senderName) throws Exception {
		String name = senderName == null || senderName.trim().isEmpty() ? null : senderName;
		UpdateQueryImpl query = new UpdateQueryImpl("OutgoingMailServer");
		query.setCriteria(new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		query.setUpdateColumn("SENDERNAME", name);
		if (ResourcesUtil.getInstance().update(query) == 0 && name != null) {
			DataObject server = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("OutgoingMailServer");
			row.set("ACCOUNTID", accountId);
			row.set("SERVERNAME", ServerStartup.getSetting("mail.smtp.host", "127.0.0.1"));
			row.set("PORT", Integer.valueOf(ServerStartup.getSetting("mail.smtp.port", "2525")));
			row.set("SENDERNAME", name);
			server.addRow(row);
			ResourcesUtil.getInstance().add(server);
		}
	}

	/** The sender name of the account's outgoing mail server, or null. */
	public String getSenderName(Long accountId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("OutgoingMailServer",
				new Criteria(Column.getColumn("OutgoingMailServer", "ACCOUNTID"), accountId, QueryConstants.EQUAL), "SENDERNAME");
	}

	/** Stores an uploaded logo under the name in the images folder of the custom files (setting custom.dir). */
	public void loadImage(File file, String fileName, HttpServletRequest request) throws Exception {
		File folder = new File(ServerStartup.getSetting("custom.dir", "data/custom"), "images");
		folder.mkdirs();
		Files.copy(file.toPath(), new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The accounts of the CIs, in their order. */
	public List<Long> getAccsforciids(String[] ciIds) throws Exception {
		List<Long> accounts = new ArrayList<Long>();
		for (String ciId : ciIds) {
			Long accountId = MSPCMDBUtil.getInstance().getAccountForCI(Long.valueOf(ciId));
			if (accountId != null) {
				accounts.add(accountId);
			}
		}
		return accounts;
	}

	/** The current account of the thread, as a String ("0" for none), or null outside a request. */
	public String getAccountIDFromThread() {
		Object accountId = MSPThreadLocal.get().get("1");
		return accountId == null ? null : accountId.toString();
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
