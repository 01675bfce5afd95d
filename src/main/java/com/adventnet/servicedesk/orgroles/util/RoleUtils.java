/*
 * Reads and writes org-role mappings. The parallel arrays TABLES, ENTITY_COLUMNS and ENTITIES are
 * indexed by the kind of entity, and indexOf turns an OrgRoles ENTITY value into that index,
 * falling back to 0, the organization. Queries about who holds a role filter a cached DataObject
 * merged from all five mapping views. New mappings are written to RoleToUserMapping, and to
 * RoleToUserAccountMapping when an account is given, through ResourcesUtil. Entity and user
 * searches return JSON, and the jxl sheet import turns each row into one mapping. The protected
 * hooks return their input unchanged here, and getInstance returns MSPRoleUtils' instance.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Org roles: roles that users hold for the organization, a region, a department, a site or a support
 * group (queue), e.g. a site's manager. The mappings are read through one view per kind of entity.
 * The protected hooks let the MSP edition scope everything by account.
 */
public class RoleUtils {
	private static final Logger LOGGER = Logger.getLogger(RoleUtils.class.getName());
	/** By index: organization, region, department, site, support group. */
	private static final String[] TABLES = {"OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping"};
	/**
	 * Null for the organization, whose mappings have no entity column; every read of this array is
	 * guarded by an index above 0 or by the early ORG branch.
	 */
	private static final String[] ENTITY_COLUMNS = {null, "REGIONID", "DEPTID", "SITEID", "QUEUEID"};
	/**
	 * The positions must match TABLES, because indexOf returns a position in this array that then
	 * indexes TABLES and ENTITY_COLUMNS.
	 */
	private static final String[] ENTITIES = {"ORG", "REGION", "DEPARTMENT", "SITE", "GROUP"};
	/** The role types of the XLS import, by index: 1 organization, 3 region, 4 department, 2 site. */
	private static final long[] XLS_ROLE_TYPES = {1, 3, 4, 2};

	/**
	 * Supplies the sheet headings and the import error messages.
	 */
	protected SDResourceBundle bnd = new SDResourceBundle((Long) null);

	/**
	 * Protected, so instances come only from subclasses.
	 */
	protected RoleUtils() {
	}

	/** The MSP edition's instance. */
	public static RoleUtils getInstance() {
		return MSPRoleUtils.getInstance();
	}

	private static int indexOf(String entity) {
		// A name missing from the array gives -1, which is raised to 0. For example, "SITE" gives
		// 3, "GROUP" gives 4, and null or "CITY" gives 0, the organization.
		return Math.max(Arrays.asList(ENTITIES).indexOf(entity), 0);
	}

	/** The role's kind of entity: ORG, REGION, DEPARTMENT, SITE or GROUP. */
	public String getEntityName(long roleId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, QueryConstants.EQUAL), "ENTITY");
	}

	/** The rows of every mapping view (MAPPINGID, ORGROLEID, USERID, ACCOUNTID, the entity's id), kept until they change. */
	public DataObject getRoleDOFromCache() throws Exception {
		// Builds the mappings once and returns the same cached DataObject on later calls, so
		// callers must filter by table name.
		DataObject roles = (DataObject) CacheUtil.getFromCache("ORG_ROLE_MAPPINGS");
		if (roles == null) {
			roles = DataAccessUtil.getInstance().constructDataObject();
			for (String table : TABLES) {
				// Null criteria read every row of each view, and the rows are merged into one
				// DataObject.
				roles.merge(DataAccessUtil.getInstance().get(table, null));
			}
			// Stored under ORG_ROLE_MAPPINGS together with the names of six tables, which are
			// handed to CacheUtil.
			CacheUtil.addToCache("ORG_ROLE_MAPPINGS", roles, Arrays.asList("RoleToUserMapping", "RoleToUserAccountMapping", "OrgRoles",
					"DepartmentDefinition", "AccountSiteMapping", "QueueDefinition"));
		}
		return roles;
	}

	/** Table, id column and name column of a kind of entity. */
	private static String[] entityTable(String eType) {
		// Upper-casing makes the match case-insensitive, and "GROUP" or any unmatched name falls
		// through to support groups.
		switch (eType.toUpperCase()) {
			case "ORG":
				return new String[] {"AccountDefinition", "ORG_ID", "ORG_NAME"};
			case "SITE":
				return new String[] {"SDOrganization", "ORG_ID", "NAME"};
			case "DEPARTMENT":
				return new String[] {"DepartmentDefinition", "DEPTID", "DEPTNAME"};
			case "REGION":
				return new String[] {"RegionDefinition", "REGIONID", "REGIONNAME"};
			default:
				return new String[] {"QueueDefinition", "QUEUEID", "QUEUENAME"};
		}
	}

	/** The entities of the kind whose name contains the text and that match the criteria, by name; at most count (all for 0). */
	private JSONArray findEntities(String eType, String text, Criteria criteria, int count) throws Exception {
		String[] entity = entityTable(eType);
		SelectQuery query = new SelectQueryImpl(Table.getTable(entity[0]));
		if ("SDOrganization".equals(entity[0])) {
			// The inner join keeps only SDOrganization rows that also have a SiteDefinition row,
			// which are the sites.
			query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		}
		query.addSelectColumn(Column.getColumn(entity[0], "*"));
		// A null text is replaced by the empty string so the CONTAINS criterion always has a
		// value, and the caller's criteria are added to it.
		Criteria all = new Criteria(Column.getColumn(entity[0], entity[2]), text == null ? "" : text, QueryConstants.CONTAINS, false).and(criteria);
		// Department searches pass through the hook, which returns the criteria unchanged here.
		query.setCriteria("DEPARTMENT".equalsIgnoreCase(eType) ? getModifiedCriteriaForDept(all) : all);
		query.addSortColumn(new SortColumn(Column.getColumn(entity[0], entity[2]), true));
		// A count of 0 or less leaves the query unbounded. For example, a count of 10 returns the
		// first 10 names in order.
		if (count > 0) {
			query.setRange(new Range(0, count));
		}
		JSONArray found = new JSONArray();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows(entity[0]); rows.hasNext();) {
			Row row = (Row) rows.next();
			// Ids are sent as strings.
			found.put(new JSONObject().put("id", String.valueOf(row.get(entity[1]))).put("name", row.get(entity[2])));
		}
		return found;
	}

	/** A page of the entities of the kind, named like sText, that are not yet mapped to the role. */
	public JSONObject getConfiguredEntityList(String eType, Long roleId, int limit, int offset, boolean needCount, String sText) {
		JSONObject result = new JSONObject();
		try {
			// The excluded ids come from the role's own mapping view, while the candidates come
			// from the table that eType names.
			int index = indexOf(getEntityName(roleId));
			// The organization view has no entity column, so its ACCOUNTID is compared instead.
			String column = index == 0 ? "ACCOUNTID" : ENTITY_COLUMNS[index];
			SelectQuery mapped = new SelectQueryImpl(Table.getTable(TABLES[index]));
			mapped.addSelectColumn(Column.getColumn(TABLES[index], column));
			mapped.setCriteria(new Criteria(Column.getColumn(TABLES[index], "ORGROLEID"), roleId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(TABLES[index], column), null, QueryConstants.NOT_EQUAL)));
			String[] entity = entityTable(eType);
			// Fetches every match with count 0, so paging is done in memory and the total count
			// stays exact.
			JSONArray all = findEntities(eType, sText, new Criteria(Column.getColumn(entity[0], entity[1]), new DerivedColumn(column, mapped), QueryConstants.NOT_IN), 0);
			JSONArray page = new JSONArray();
			// A limit below 1 means no limit. For example, with 25 found, offset 20 and limit 10,
			// indexes 20 to 24 are returned.
			for (int i = offset; i < all.length() && (limit < 1 || i < offset + limit); i++) {
				page.put(all.get(i));
			}
			result.put("entities", page);
			// For example, 35 found with offset 20 and limit 10 gives has_more_rows true, because
			// 35 > 30.
			result.put("list_info", new JSONObject().put("limit", limit).put("offset", offset).put("has_more_rows", limit > 0 && all.length() > offset + limit)
					.put("total_count", all.length()));
		} catch (Exception e) {
			// On failure the error is logged and whatever was put so far is returned, usually an
			// empty object.
			LOGGER.log(Level.SEVERE, "Cannot list the entities for role " + roleId, e);
		}
		return result;
	}

	/** Auto-complete: {"entities":[{"id","name"}]} of the entities of the kind (sType 1) or the users (sType 2) named like the text. */
	public JSONObject searchAutoComplete(int sType, String eType, String partialText, int count) {
		JSONObject result = new JSONObject();
		try {
			JSONArray found = new JSONArray();
			// An sType of 2 searches users, and any other value searches entities of eType.
			if (sType == 2) {
				// If the user query fails it returns null, and the resulting exception is caught
				// below, leaving an empty result.
				DataObject users = getAaaUserDOWithCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), partialText == null ? "" : partialText,
						QueryConstants.CONTAINS, false), count);
				for (Iterator rows = users.getRows("AaaUser"); rows.hasNext();) {
					Row row = (Row) rows.next();
					found.put(new JSONObject().put("id", String.valueOf(row.get("USER_ID"))).put("name", row.get("FIRST_NAME")));
				}
			} else {
				found = findEntities(eType, partialText, null, count);
			}
			result.put("entities", found);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot search " + eType, e);
		}
		return result;
	}

	/** The active users matching the criteria, by name, at most count; null on error. */
	public DataObject getAaaUserDOWithCriteria(Criteria c, int count) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			// The inner join to SDUser lets only ACTIVE users through.
			query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaUser", "*"));
			// c must not be null, because and is called on it.
			query.setCriteria(c.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
			query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			// Unlike findEntities, the range is applied whatever the count is.
			query.setRange(new Range(0, count));
			return DataAccessUtil.getInstance().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot read the users", e);
			return null;
		}
	}

	/**
	 * Hook for department criteria; it returns c unchanged here.
	 */
	protected Criteria getModifiedCriteriaForDept(Criteria c) throws Exception {
		return c;
	}

	/** The id of the requester's entity of the kind: department, its site, the site's region, or the queue. */
	private Long requesterEntity(Long reqId, int index, Long queueId) throws Exception {
		// For support groups the caller supplies the queue, so no lookup is needed.
		if (index == 4) {
			return queueId;
		}
		Long deptId = (Long) DBUtilities.getInstance().getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), reqId, QueryConstants.EQUAL), "DEPTID");
		// The site is only needed for site and region roles, so department roles skip this lookup.
		Long siteId = index == 2 ? null : AssetUtil.getInstance().getSiteDepartment(deptId);
		// Index 2 returns the department, index 3 returns the department's site, and index 1
		// returns REGIONID from that site's SiteDefinition row. Index 0 never reaches this method.
		return index == 2 ? deptId : index == 3 ? siteId
				: (Long) DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL), "REGIONID");
	}

	/** The users holding the role for the requester (for its department, site, region or the queue; any for the organization). */
	public ArrayList<Long> getOrgRoleUserFor(Long reqId, Long roleId, Long queueIDForGroupRoles) throws Exception {
		String entity = getEntityName(roleId);
		int index = indexOf(entity);
		Criteria criteria = new Criteria(Column.getColumn(TABLES[index], "ORGROLEID"), roleId, QueryConstants.EQUAL);
		// Organization roles add no entity filter, so every holder of the role is returned.
		if (index > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn(TABLES[index], ENTITY_COLUMNS[index]), requesterEntity(reqId, index, queueIDForGroupRoles), QueryConstants.EQUAL));
		}
		// The result is read from the cached mappings after the hook has had a chance to change
		// the criteria.
		return userIds(TABLES[index], addMSPCriteriaforOrgRole(criteria, entity));
	}

	/**
	 * Collects USERID values from the cached view without duplicates, in first-seen order. For
	 * example, users 7, 9, 7 give [7, 9].
	 */
	private ArrayList<Long> userIds(String table, Criteria criteria) throws Exception {
		ArrayList<Long> users = new ArrayList<Long>();
		for (Iterator rows = getRoleDOFromCache().getRows(table, criteria); rows.hasNext();) {
			Long userId = (Long) ((Row) rows.next()).get("USERID");
			if (!users.contains(userId)) {
				users.add(userId);
			}
		}
		return users;
	}

	/**
	 * Hook that returns the role criteria unchanged here.
	 */
	protected Criteria addMSPCriteriaforOrgRole(Criteria roleCrit, String associatedEntity) throws Exception {
		return roleCrit;
	}

	/** The role's mappings, [{"id", "user":{"id"}}], for the entity and the user when given. */
	public JSONArray getAssociationDetails(Long entityID, Long orgRoleId, Long userID) throws Exception {
		String entity = getEntityName(orgRoleId);
		int index = indexOf(entity);
		Criteria criteria = new Criteria(Column.getColumn(TABLES[index], "ORGROLEID"), orgRoleId, QueryConstants.EQUAL);
		// The entity filter is skipped for organization roles and when entityID is null; the user
		// filter is applied only when userID is given.
		if (index > 0 && entityID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(TABLES[index], ENTITY_COLUMNS[index]), entityID, QueryConstants.EQUAL));
		}
		if (userID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(TABLES[index], "USERID"), userID, QueryConstants.EQUAL));
		}
		JSONArray details = new JSONArray();
		for (Iterator rows = getRoleDOFromCache().getRows(TABLES[index], addMSPCriteria(criteria, index, entityID, entity)); rows.hasNext();) {
			Row row = (Row) rows.next();
			// MAPPINGID is the id that getEntityDetails later takes as rumId.
			details.put(new JSONObject().put("id", row.get("MAPPINGID")).put("user", new JSONObject().put("id", row.get("USERID"))));
		}
		return details;
	}

	/**
	 * Hook that returns the criteria unchanged here.
	 */
	protected Criteria addMSPCriteria(Criteria orgRoleCrit, int assocTableIndex, Long entityID, String entityType) throws Exception {
		return orgRoleCrit;
	}

	/** The users mapped to the role for one of the entities (for any entity when null). */
	public Long[] getUsersAssociatedToEntity(Long roleId, Long[] sList) throws Exception {
		int index = indexOf(getEntityName(roleId));
		Criteria criteria = new Criteria(Column.getColumn(TABLES[index], "ORGROLEID"), roleId, QueryConstants.EQUAL);
		// A null sList matches every entity; otherwise IN keeps mappings for any of the listed
		// entities.
		if (index > 0 && sList != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(TABLES[index], ENTITY_COLUMNS[index]), sList, QueryConstants.IN));
		}
		return userIds(TABLES[index], criteria).toArray(new Long[0]);
	}

	/** The users mapped to the role, id to name. */
	public Map getRoleUsers(long roleId, Boolean addAccountCriteria) throws Exception {
		// The mapping view is chosen by the role's kind, and unknown kinds fall back to the
		// organization view.
		String table = TABLES[indexOf(getEntityName(roleId))];
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
		// The inner join drops mappings whose user has no AaaUser row.
		sql.addJoin(new Join(table, "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sql.setCriteria(new Criteria(Column.getColumn(table, "ORGROLEID"), roleId, QueryConstants.EQUAL));
		// The hook may replace the query; here it returns the query unchanged.
		sql = getModifedUserSQL(sql, roleId, addAccountCriteria);
		// Converts the rows into a map from USER_ID to FIRST_NAME.
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(sql), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	protected SelectQueryImpl getModifedUserSQL(SelectQueryImpl sql, long roleId, Boolean addAccountCriteria) throws Exception {
		return sql;
	}

	/** The roles offered in the role drop-down, id to name. */
	public Map getOrgRoleDropDown() throws Exception {
		// The hook supplies the filter; it returns null here.
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get("OrgRoles", getOrgRoleDropDownMspCriteria()), "OrgRoles", "ORGROLEID", "NAME");
	}

	protected Criteria getOrgRoleDropDownMspCriteria() throws Exception {
		return null;
	}

	/** The entity of a mapping: {"location_type", "id", "name"}. */
	public JSONObject getEntityDetails(String entity, Long rumId) throws Exception {
		// Organization mappings have no entity column, so the hook answers for them; here it
		// returns only the location type.
		if ("ORG".equals(entity)) {
			return getEntityDetailsForORG(entity, rumId);
		}
		int index = indexOf(entity);
		// Reads the mapping's entity id from the cache, then fetches its name from the entity's
		// own table.
		Object id = getRoleDOFromCache().getValue(TABLES[index], ENTITY_COLUMNS[index],
				new Criteria(Column.getColumn(TABLES[index], "MAPPINGID"), rumId, QueryConstants.EQUAL));
		String[] table = entityTable(entity);
		Object name = DBUtilities.getInstance().getResultObject(table[0], new Criteria(Column.getColumn(table[0], table[1]), id, QueryConstants.EQUAL), table[2]);
		return new JSONObject().put("location_type", entity).put("id", id).put("name", name);
	}

	protected JSONObject getEntityDetailsForORG(String entity, Long rumId) {
		return new JSONObject().put("location_type", entity);
	}

	/** Maps the user to the role for the entity (ignored for the organization); returns the mapping's id. */
	public Long assignRole(Long orgRoleId, Long userId, Long entityId) throws Exception {
		String entity = getEntityName(orgRoleId);
		int index = indexOf(entity);
		// The hook may add an "account" object to this input. Unchanged here, it adds none, so no
		// account row is written.
		JSONObject input = new JSONObject().put("role", new JSONObject().put("id", orgRoleId)).put("user", new JSONObject().put("id", userId));
		input = addMSPInputData(input, index, entityId, entity);
		DataObject mapping = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("RoleToUserMapping");
		row.set("ORGROLEID", orgRoleId);
		row.set("USERID", userId);
		// The organization, or a missing entity, is stored as -1. For example, a region role with
		// entityId 12 stores 12, and an organization role stores -1 whatever entityId is.
		row.set("ENTITYVALUE", index == 0 || entityId == null ? -1L : entityId);
		mapping.addRow(row);
		Object accountId = input.has("account") ? input.getJSONObject("account").opt("id") : null;
		// Only organization and region roles (indexes 0 and 1) get an account row.
		if (index < 2 && accountId != null) {
			Row account = new Row("RoleToUserAccountMapping");
			account.set("RUMID", row.get("RUMID"));
			account.set("ACCOUNTID", accountId);
			mapping.addRow(account);
		}
		// Both rows are added through one DataObject in a single add call.
		ResourcesUtil.getInstance().add(mapping);
		return (Long) row.get("RUMID");
	}

	protected JSONObject addMSPInputData(JSONObject inputJSON, int assocTableIndex, Long entityID, String associatedEntity) throws Exception {
		return inputJSON;
	}

	/** Writes the sample import sheet: Role, Site, Department / Region, User E-mail, one row per kind of role. */
	public void writeSampleXLS(OutputStream out) throws Exception {
		// The workbook is written to out and must be written before it is closed.
		WritableWorkbook workbook = Workbook.createWorkbook(out);
		WritableSheet sheet = workbook.createSheet("OrgRoles", 0);
		// The header row comes from the resource bundle, followed by one sample row per kind of
		// role, with blanks in the columns that kind does not use.
		String[][] rows = {{bnd.getString("sdp.admin.orgrole.xls.role"), bnd.getString("sdp.admin.orgrole.xls.site"), bnd.getString("sdp.admin.orgrole.xls.entity"),
				bnd.getString("sdp.admin.orgrole.xls.email")}, {"Account Managers", "", "", "manager@sample.example"},
				{"Regional Manager", "", "North", "regional.manager@sample.example"}, {"Department Head", "Sample Site", "Operations", "head@sample.example"},
				{"Site Manager", "Sample Site", "", "site.manager@sample.example"}};
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		// The hook runs before write so that anything it adds is included in the output.
		modifySampleXLSSheet(sheet);
		workbook.write();
		workbook.close();
	}

	public WritableSheet modifySampleXLSSheet(WritableSheet sheet) throws Exception {
		return sheet;
	}

	/** Imports the rows of a sheet laid out as the sample (column 4 names the account); returns "Row n: reason" for each row refused. */
	public List<String> importRolesFromXLS(InputStream in) throws Exception {
		List<String> refused = new ArrayList<String>();
		// The finally block closes the workbook even when reading fails.
		Workbook workbook = Workbook.getWorkbook(in);
		try {
			Sheet sheet = workbook.getSheet(0);
			DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
			// Starts at 1 to skip the header, and the message uses this zero-based index, so "Row
			// 1" is the first data row.
			for (int r = 1; r < sheet.getRows(); r++) {
				try {
					// Each row is saved on its own, so a refused row neither stops the import nor
					// undoes earlier rows.
					importRow(sheet.getRow(r), siteDO);
				} catch (Exception e) {
					// Falls back to toString when an exception has no message.
					refused.add("Row " + r + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
				}
			}
		} finally {
			workbook.close();
		}
		return refused;
	}

	private static String cell(Cell[] cells, int column) {
		// Rows may have fewer cells than expected, so a missing column reads as "".
		return column < cells.length ? cells[column].getContents().trim() : "";
	}

	private static Object find(String table, String nameColumn, String name, Criteria criteria, String idColumn) throws Exception {
		// Returns idColumn of the row whose nameColumn equals name and that also matches the extra
		// criteria.
		return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL, false).and(criteria), idColumn);
	}

	private void importRow(Cell[] cells, DataObject siteDO) throws Exception {
		Row role = DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "NAME"), cell(cells, 0), QueryConstants.EQUAL, false)).getRow("OrgRoles");
		// An unknown role name and a GROUP role both give index 4 and are refused. For example, a
		// role with entity SITE gives 3.
		int index = role == null ? 4 : indexOf((String) role.get("ENTITY"));
		if (index == 4) {
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.role") + ": " + cell(cells, 0));
		}
		// An empty account column means no account.
		Long accountId = cell(cells, 4).isEmpty() ? null : (Long) find("AccountDefinition", "ORG_NAME", cell(cells, 4), null, "ORG_ID");
		Object entityId = -1L;
		// Site and department roles need the site column; index 3 uses the site itself, while
		// index 2 looks up the department within that site. Organization roles keep -1.
		if (index >= 2) {
			Long siteId = getSiteIdFromName(siteDO, cell(cells, 1), accountId);
			entityId = index == 3 ? siteId : find("DepartmentDefinition", "DEPTNAME", cell(cells, 2),
					new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL), "DEPTID");
		} else if (index == 1) {
			entityId = find("RegionDefinition", "REGIONNAME", cell(cells, 2), null, "REGIONID");
		}
		// An unmatched region or department name ends as null and is refused; an unknown site has
		// already been refused inside getSiteIdFromName.
		if (entityId == null) {
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.entity") + ": " + cell(cells, 2));
		}
		DataObject roleDO = DataAccessUtil.getInstance().constructDataObject();
		Row roleRow = new Row("RoleToUserMapping");
		roleRow.set("ORGROLEID", role.get("ORGROLEID"));
		// The index here is 0 to 3, since 4 was refused above, so it stays within XLS_ROLE_TYPES.
		addRowForXLSImport(roleDO, roleRow, entityId.toString(), cell(cells, 3), accountId, XLS_ROLE_TYPES[index]);
		ResourcesUtil.getInstance().add(roleDO);
	}

	/** Maps the user of the e-mail address to the role row's role for the entity (eVal) and adds the row. */
	protected void addRowForXLSImport(DataObject roleDO, Row roleRow, String eVal, String email, Long accountId, Long roleType) throws Exception {
		// Resolves the user from the e-mail address, and refuses the row when none is found.
		Long userId = UserAdminUtil.getInstance().getUserId(email);
		if (userId == null) {
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.user.notfound"));
		}
		roleRow.set("USERID", userId);
		// eVal is the entity id as text. For example, "-1" stores -1 for an organization role.
		roleRow.set("ENTITYVALUE", Long.parseLong(eVal));
		roleDO.addRow(roleRow);
	}

	/** The site of that name among the sites' rows. */
	protected Long getSiteIdFromName(DataObject siteDO, String siteName, Long accountId) throws Exception {
		// Searches the cached site rows rather than querying the database again.
		Row site = siteDO.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false));
		if (site == null) {
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site") + ": " + siteName);
		}
		return (Long) site.get("ORG_ID");
	}
}
