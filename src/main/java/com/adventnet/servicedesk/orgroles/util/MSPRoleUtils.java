/*
 * Narrows org-role lookups, lists and imports to one account at a time, on top of the behaviour
 * inherited from RoleUtils. Most methods read the current account from MSPThreadLocal and add an
 * ACCOUNTID condition to queries or to rows filtered from the cached role DataObject.
 * Dynamic-entity API requests use AccountUtil's MSP organization instead. The association table
 * used is picked by index: the role's entity name is looked up in ASSOCIATED_ENTITY, and that same
 * index selects the mapping table in ASSOCIATION_TABLES. The point-of-contact and account-manager
 * roles are answered directly from MSPDeskUtil and AccountUtil, and are left out of role
 * drop-downs.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.write.Label;
import jxl.write.WritableSheet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRoleUtils  extends RoleUtils 
{
	private static Logger logger = Logger.getLogger(MSPRoleUtils.class.getName());
	/**
	 * Lazily created shared instance; it is only read and written inside the synchronized
	 * getInstance, so at most one instance is built.
	 */
	private static MSPRoleUtils mspRoleUtils = null;
	public static final String SITE = "SITE";
	public static final String REGION = "REGION";
	public static final String DEPARTMENT = "DEPARTMENT";
	public static final String ORG = "ORG";
	/**
	 * Parallel to ASSOCIATED_ENTITY by index, so ASSOCIATED_ENTITY[i] names the entity whose user
	 * mappings are kept in ASSOCIATION_TABLES[i]; reordering one array without the other would
	 * query the wrong table.
	 */
	private static final  String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping"};
	/**
	 * Entity id column for each association table, at the same index; the ORG slot holds a single
	 * space because org mappings are keyed by ACCOUNTID instead.
	 */
	private static final  String[] ASSOCIATION_ENTITY_COLUMNS = {" ", "REGIONID", "DEPTID", "SITEID", "QUEUEID"};
	private static final String[] ASSOCIATED_ENTITY = {"ORG", "REGION", "DEPARTMENT", "SITE", "GROUP"};
	/**
	 * Lower-case entity keys, in the same order as ASSOCIATED_ENTITY.
	 */
	public static final String[] ENTITIES = {"org","region","department","site","support_group"};
	
	public static synchronized MSPRoleUtils getInstance()
	{
		if(mspRoleUtils == null) {
			mspRoleUtils = new MSPRoleUtils();
		}
        return mspRoleUtils;
    }

	
	
	/**
	 * Filters the cached site DataObject with a case-insensitive "contains" on NAME, then keeps a
	 * site only if AccountUtil maps it to the thread-local account. Example: for "lon", sites
	 * "London" (current account) and "Longview" (other account) yield only London's ORG_ID. An
	 * empty array is returned when nothing matches.
	 */
	public Long[] getMatchingSiteIds(String siteText) throws Exception {
		logger.log(Level.FINE," in MSP getMatchingSiteIds ");
		List<Long> siteIds = new ArrayList<>();
		DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
		Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteText, QueryConstants.CONTAINS,false);
        Iterator it = siteDO.getRows("SDOrganization", c);
        while(it.hasNext()) {
        	Row r = (Row) it.next();
        	Long siteId = (Long) r.get("ORG_ID");
        	Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
        	if(accId.equals(MSPThreadLocal.getAccountId())) {
        		siteIds.add(siteId);
        	}
        }
        return siteIds.toArray(new Long[siteIds.size()]);
	}
	
	/**
	 * Builds one query per entity type for entities not yet mapped to roleId, using a NOT IN
	 * subquery on the role's association table. It runs the query once unranged to get
	 * total_count, then again with a range for the page. The association table comes from the
	 * role's own entity, not from eType. An eType outside ORG, SITE, DEPARTMENT or REGION leaves
	 * sql null; the resulting exception is caught and printed, and an empty JSONObject is
	 * returned.
	 */
	public JSONObject getConfiguredEntityList(String eType, Long roleId, int limit, int offset, boolean needCount, String sText) {
		logger.log(Level.FINE," in MSP getConfiguredEntityList ");
		JSONObject result = new JSONObject();
		boolean needLimit = false;
		String tableName = null;
		String colId = null;
		String colName = null;
		SelectQueryImpl sql = null;
		try {
			// Index is resolved from the role, so the subquery reads the mapping table of whatever
			// entity the role is defined on.
			int entityIndex = getAssociatedEntityIndex(roleId);
			if(limit>0) needLimit = true;
			if (eType.equalsIgnoreCase(ORG)) {
				sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		        sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		        SelectQuery subquery = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[entityIndex]));
            	subquery.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex],"ACCOUNTID"));
            	Criteria c1 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), roleId, QueryConstants.EQUAL);
            	subquery.setCriteria(c1);
            	DerivedColumn column=new DerivedColumn("ACCOUNTID",subquery);
            	Criteria c = new Criteria( Column.getColumn("AccountDefinition", "ORG_ID"), column, QueryConstants.NOT_IN);
            	if(sText!=null){
            		c = c.and(new Criteria(new Column("AccountDefinition", "ORG_NAME"), sText, QueryConstants.CONTAINS,false));
            	}
		        sql.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"),true));
	        	sql.setCriteria(c);
	        	tableName = "AccountDefinition";
	        	colId = "ORG_ID";
	        	colName = "ORG_NAME";	           
			} else if (eType.equalsIgnoreCase(SITE)) {
				sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
				Join j1 = new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN);
	            Join j2 = new Join("SiteDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN);
	            sql.addJoin(j1);
	            sql.addJoin(j2);
		        sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		        sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		        SelectQuery subquery = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[entityIndex]));
            	subquery.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex],"SITEID"));
            	Criteria c1 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), roleId, QueryConstants.EQUAL);
            	subquery.setCriteria(c1);
            	DerivedColumn column=new DerivedColumn("SITEID",subquery);
            	Criteria c = new Criteria( Column.getColumn("SDOrganization", "ORG_ID"), column, QueryConstants.NOT_IN);
            	if(sText!=null){
            		c = c.and(new Criteria(new Column("SDOrganization", "NAME"), sText, QueryConstants.CONTAINS,false));
            	}
            	// Sites are joined to AccountSiteMapping so only sites of the current account are
            	// listed.
            	c = c.and(new Criteria( new Column("AccountSiteMapping", "ACCOUNTID"), MSPThreadLocal.getAccountId(), QueryConstants.EQUAL));
		        sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"),true));
	        	sql.setCriteria(c);
	        	tableName = "SDOrganization";
	        	colId = "ORG_ID";
	        	colName = "NAME";
			} else if (eType.equalsIgnoreCase(DEPARTMENT)) {
				sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				Join j1 = new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN);
	            sql.addJoin(j1);
	            sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
	            SelectQuery subquery = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[entityIndex]));
            	subquery.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex],"DEPTID"));			            	
            	Criteria c1 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), roleId, QueryConstants.EQUAL);
            	subquery.setCriteria(c1);
            	DerivedColumn column=new DerivedColumn("DEPTID",subquery);
        		Criteria c = new Criteria( Column.getColumn("DepartmentDefinition", "DEPTID"), column, QueryConstants.NOT_IN);
            	
	        	
            	if(sText!=null){
            		// Appending " , " guarantees split(",") returns at least two parts. Example:
            		// "Sales" becomes "Sales , ", giving dept "Sales" and site "", so the site
            		// filter is skipped. "Sales, London" gives dept "Sales" and site "London".
            		sText = sText + " , ";
	            	String deptText = sText.split(",")[0].trim();
	            	String siteText = sText.split(",")[1].trim();
	            	
	            	if(! siteText.isEmpty()) {
	            		Long siteIds[] =  getMatchingSiteIds(siteText);
	            		// When no site matches the site text, no SITEID restriction is added, so
	            		// departments are then matched on name alone.
	            		if(siteIds.length>0) c = c.and(new Criteria( new Column("DepartmentDefinition", "SITEID"), siteIds, QueryConstants.IN));
	            	}
            		c = c.and(new Criteria(new Column("DepartmentDefinition", "DEPTNAME"), deptText, QueryConstants.CONTAINS,false));
            		
            	}
        		c = c.and(new Criteria( new Column("AccountSiteMapping", "ACCOUNTID"), MSPThreadLocal.getAccountId(), QueryConstants.EQUAL));
            	sql.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"), true));
				sql.setCriteria(c);
	        	tableName = "DepartmentDefinition";
	        	colId = "DEPTID";
	        	colName = "DEPTNAME";					
			} else if (eType.equalsIgnoreCase(REGION)) {
				sql = new SelectQueryImpl(Table.getTable("RegionDefinition"));			        
		        sql.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
		        SelectQuery subquery = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[entityIndex]));
            	subquery.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex],"REGIONID"));
            	Criteria c1 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), roleId, QueryConstants.EQUAL);
            	// Unlike the other branches, REGION has no account join on the definition table,
            	// so the account filter sits inside the subquery on the mapping table.
            	c1 = c1.and(new Criteria( new Column(ASSOCIATION_TABLES[entityIndex], "ACCOUNTID"), MSPThreadLocal.getAccountId(), QueryConstants.EQUAL));
            	subquery.setCriteria(c1);
            	DerivedColumn column=new DerivedColumn("REGIONID",subquery);
            	Criteria c = new Criteria( Column.getColumn("RegionDefinition", "REGIONID"), column, QueryConstants.NOT_IN);
            	if(sText!=null){
            		c = c.and(new Criteria(new Column("RegionDefinition", "REGIONNAME"), sText, QueryConstants.CONTAINS,false));
            	}
		        sql.addSortColumn(new SortColumn(Column.getColumn("RegionDefinition", "REGIONNAME"),true));
	        	sql.setCriteria(c);
	        	tableName = "RegionDefinition";
	        	colId = "REGIONID";
	        	colName = "REGIONNAME";
			}
			
			// Counted before setRange so total_count reflects every matching row, not just the
			// page.
			DataObject countDObj =  DataAccessUtil.getInstance().get(sql);
	        if(needLimit){
	        	// Fetches one row beyond the page, starting at offset + 1. Example: offset 0,
	        	// limit 10 asks for rows 1 to 11; an 11th row signals has_more_rows.
	        	sql.setRange(new Range(offset + 1,limit + 1));
	        }
	        logger.log(Level.FINE, "The select query for getting unused entities is : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
	        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
	        int count = 0;
	        int flag=0;
	        Iterator orgIter = dataObject.getRows(tableName);
	        while (orgIter.hasNext()) {
	        	count++;
	        	// With limit -1 no range is applied and the loop never stops early. With limit 0
	        	// no range is applied either, but the first row already exceeds the limit, so
	        	// has_more_rows is true and no entities are added.
	        	if(limit!=-1 && count > limit){
	        		flag=1;
	        		break;
	        	}
                Row orgRow = (Row) orgIter.next();
                JSONObject innerJson = new JSONObject();
                innerJson.put("id", orgRow.get(colId));
                innerJson.put("name", orgRow.get(colName));
                if (eType.equalsIgnoreCase(DEPARTMENT)) {
    				// Department entries also carry their site name so same-named departments in
    				// different sites can be told apart.
    				innerJson.put("associated_site", ServiceDeskUtil.getInstance().getSiteName((Long)orgRow.get("SITEID")));
    			}
                result.append("entities", innerJson);
	        }
            JSONObject innerJson = new JSONObject();
            innerJson.put("limit",limit);
            innerJson.put("offset",offset);
            if(flag==1){
            		innerJson.put("has_more_rows", true);
            }
            else{
            		innerJson.put("has_more_rows", false);
            }
            innerJson.put("total_count", countDObj.size(tableName));
            result.put("list_info", innerJson);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	/**
	 * Finds the mapping row with the given MAPPINGID in the cached role DataObject, then loads
	 * that row's account from AccountDefinition. If either lookup fails, the exception is printed
	 * and the JSON may be empty or only partly filled.
	 */
	protected JSONObject getEntityDetailsForORG(String entity, Long rumId) {
		logger.log(Level.FINE," in MSP getEntityDetails ");
		JSONObject result = new JSONObject();
		try {
			int entityIndex = getAssociatedEntityIndex(entity);
			DataObject roleDO = getRoleDOFromCache();
    		Criteria c = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "MAPPINGID"), rumId, QueryConstants.EQUAL);
    		Row accRow = roleDO.getRow(ASSOCIATION_TABLES[entityIndex], c);
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
			sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), (Long)accRow.get("ACCOUNTID"), QueryConstants.EQUAL));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			Row r = dObject.getFirstRow("AccountDefinition");
			result.put("location_type", entity);
			result.put("id", r.get("ORG_ID"));
			result.put("name", r.get("ORG_NAME"));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	
	
	
	/**
	 * The caller's criteria are ANDed with fixed filters: USER_ID greater than 2, SDUser STATUS
	 * ACTIVE, and a department whose site belongs to the current account. At most count rows are
	 * fetched, sorted by first name. Returns null if the query throws. A user in several
	 * departments of the account can appear through several join rows.
	 */
	public DataObject getAaaUserDOWithCriteria(Criteria c, int count) {
		DataObject userDO = null;
		logger.log(Level.FINE," in MSP getAaaUserDOWithCriteria ");
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
	        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
	        Join j1 = new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN);
	        Join j2 = new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN);
	        Join j3 = new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN);
	        Join j4 = new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN);
	        sql.addJoin(j1);
	        sql.addJoin(j2);
	        sql.addJoin(j3);
	        sql.addJoin(j4);
	        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), 2, QueryConstants.GREATER_THAN);
	        cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
	        cri = cri.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), MSPThreadLocal.getAccountId(), QueryConstants.EQUAL));
	        Range range = new Range(0, count);
	        sql.setRange(range);
	        sql.setCriteria(c.and(cri));
	        sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME",true));
	        userDO = DataAccessUtil.getInstance().get(sql);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return userDO;
	}
	
	/**
	 * Restricts department queries to the keys of the current account's site map, so departments
	 * are matched by their SITEID.
	 */
	protected Criteria getModifiedCriteriaForDept(Criteria c) throws Exception {
		logger.log(Level.FINE,"Adding account criteria for department list.");
        Map siteList = AccountUtil.getInstance().getSitesForAccount(MSPThreadLocal.getAccountId());
        c = c.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteList.keySet().toArray(), QueryConstants.IN));
        return c;
	}
	

	/**
	 * Only sType 1 with SITE or ORG is handled here; every other combination goes to the parent
	 * implementation. Returns null if an exception is thrown before result is set.
	 */
	@Override
	public JSONObject searchAutoComplete(int sType, String eType, String partialText, int count) {
		JSONObject result = null;
		logger.log(Level.FINE," in searchAutoComplete ");
		try {
			int countSoFar = 0;
			switch(sType) {
				case 1:
					result = new JSONObject();
					result.put("entities", new JSONArray());
					if(eType.equalsIgnoreCase("SITE")) {
						// Site matching and the count limit are both applied by AccountUtil; ids
						// are returned as strings.
						Map<Long,String> sites = AccountUtil.getInstance().getAllMatchingSites(MSPThreadLocal.getAccountId(),true,count,partialText);
						for(Long id : sites.keySet()) {
							JSONObject innerJson = new JSONObject();
							innerJson.put("id", String.valueOf(id));
							innerJson.put("name", sites.get(id));
							result.append("entities", innerJson);
						}
					} else {
						if(eType.equalsIgnoreCase("ORG")) {
							Map accounts = AccountUtil.getInstance().getAllAccounts();
							for(Object accId : accounts.keySet()) {
								String accName = (String)accounts.get(accId);
								// A null partialText matches no account, so the entities array
								// stays empty.
								if((partialText != null) && accName.toLowerCase().contains(partialText.toLowerCase())) {
									// Checked before adding, so at most count accounts are
									// returned, and none when count is 0.
									if(countSoFar == count) {
										break;
									}
									JSONObject innerJson = new JSONObject();
									innerJson.put("id", String.valueOf(accId));
									innerJson.put("name", accName);
									result.append("entities", innerJson);
									countSoFar++;
								}
							}
						} else {
							result = super.searchAutoComplete(sType, eType, partialText, count);
						}
					}
					break;
				default:
					result = super.searchAutoComplete(sType, eType, partialText, count);
					break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	
	/**
	 * Filters the cached role DataObject by role id and current account, and returns the USERID of
	 * each mapping row in iteration order. A user mapped through several rows appears once per
	 * row.
	 */
	public Long[] getUsersAssociatedToEntity(Long roleId, Long[] sList) throws Exception {
		logger.log(Level.FINE," in getUsersAssociatedToEntity ");
		List<Long> userIds = new ArrayList<>();
		DataObject roleDO = getRoleDOFromCache();
		int entityIndex = getAssociatedEntityIndex(roleId);
    	Criteria c1 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"), roleId,QueryConstants.EQUAL);
    	Criteria c3 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ACCOUNTID"),MSPThreadLocal.getAccountId(),QueryConstants.IN);
        Iterator it = roleDO.getRows(ASSOCIATION_TABLES[entityIndex], c1.and(c3));
        while(it.hasNext()) {
        	Row r = (Row) it.next();
        	userIds.add((Long) r.get("USERID"));
        }
        return userIds.toArray(new Long[userIds.size()]);
	}
	
	/**
	 * Adds an ACCOUNTID condition on the role's association table when the role is not org-level,
	 * or when the caller asks for it. The condition is ANDed onto any existing criteria; if there
	 * are none, it becomes the only criteria. The passed query is changed in place and also
	 * returned.
	 */
	protected SelectQueryImpl getModifedUserSQL(SelectQueryImpl sql,long roleId, Boolean addAccountCriteria) throws Exception {
		int entityIndex = getAssociatedEntityIndex(roleId);
		if((!getEntityName(roleId).equals(ORG)) || addAccountCriteria) {
			Long accId = MSPThreadLocal.getAccountId();
			// An account id of 0 falls back to the account that sorts first by ORG_NAME. Example:
			// accounts "Beta" and "Alpha" give Alpha's ORG_ID.
			if(accId == 0) {
		        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
		        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
		        sq.addSortColumn(new SortColumn("AccountDefinition","ORG_NAME",true));		      
		        DataObject accObj = DataAccessUtil.getInstance().get(sq);
		        Row accRow = accObj.getFirstRow("AccountDefinition");
		        accId = (Long)accRow.get("ORG_ID");
			} 
			logger.log(Level.INFO,"Account ID for modifying User SQL : {0}",accId);
			Criteria accCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ACCOUNTID"), accId, QueryConstants.EQUAL);
			Criteria crit = sql.getCriteria();
			if(crit != null) {
				crit=crit.and(accCrit);
			}else {
				crit = accCrit;
			}
			sql.setCriteria(crit);
		}
	    return sql;		
	}
	
	public int getAssociatedEntityIndex(long roleId) throws Exception {
		 
	    String entity = getEntityName(roleId);
	    return getAssociatedEntityIndex(entity);
	}


	/**
	 * Only the first four ASSOCIATED_ENTITY entries are scanned, so "GROUP" and any unknown name
	 * return 0, the org mapping table. Example: "SITE" returns 3, which selects
	 * SiteRoleToUserMapping.
	 */
	public int getAssociatedEntityIndex(String entity) throws Exception {
		int entityIndex = 0;
		for(int i=0 ; i < (ASSOCIATED_ENTITY.length -1) ; i++) {
			if(ASSOCIATED_ENTITY[i].equals(entity)) {
				entityIndex = i;
				break;
			}
		}
		return entityIndex;
	}
	
	
	
	/**
	 * Works out which account the imported entity belongs to and rejects the row if that is not
	 * the import's account. For roleType 2, eVal is a site id. For roleType 4, eVal is a
	 * department id, mapped to its site first. Any other type uses accountId as given.
	 */
	protected void addRowForXLSImport(DataObject roleDO, Row roleRow, String eVal, String email,Long accountId, Long roleType) throws Exception {
		logger.log(Level.INFO,"Inside MSP addRowForXLSImport for \n row : {0} \n eVal : {1} \n accountId : {2} \n roleType : {3} \n",new Object[]{roleRow, eVal, accountId, roleType});
		Long accId = 0L;
		if(roleType.equals(2L)) {
			accId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(eVal));
		} else if(roleType.equals(4L)) {
			accId = AccountUtil.getInstance().getAccountForSite(AssetUtil.getInstance().getSiteDepartment(Long.parseLong(eVal)));
		} else {
			accId = accountId;
		}
		logger.log(Level.INFO,"Accountid based on entity : {0} ",accId);
		if(!accId.equals(accountId)) {
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.entity.notinaccount"));
		}
		// The user must resolve by email within the same account, otherwise the import row fails
		// with a message looked up through bnd.
		Long userId = UserAdminUtil.getInstance().getUserId(email, accountId);
		if(userId==null) {
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.user.notinaccount"));
		}
		roleRow.set("USERID", userId);
		if(roleType.equals(1L)) {
			// roleType 1 rows store -1 as their entity value instead of parsing eVal.
			roleRow.set("ENTITYVALUE", -1L);
		} else {
			roleRow.set("ENTITYVALUE", Long.parseLong(eVal));
		}
		roleDO.addRow(roleRow);
		if (roleType.equals(1L) || roleType.equals(3L)) {
			// RUMID is read only after the role row has been added to roleDO and is cast to
			// UniqueValueHolder; the account mapping row reuses that value, so both rows share the
			// same key.
			UniqueValueHolder rumId = (UniqueValueHolder) roleRow.get("RUMID");
			Row rumAccRow = new Row("RoleToUserAccountMapping");
			rumAccRow.set("RUMID", rumId);
			rumAccRow.set("ACCOUNTID", accId);
			roleDO.addRow(rumAccRow);
			logger.log(Level.FINE,"Adding account mapping row : {0} ",rumAccRow);
		}
	}
	
	/**
	 * Resolves the site by account name plus site name through AccountUtil; an unknown site throws
	 * with the site name appended to the message.
	 */
	protected Long getSiteIdFromName(DataObject siteDO, String siteName,Long accountId) throws Exception {
		String accName = AccountUtil.getInstance().getAccountName(accountId);
		Long siteID =  AccountUtil.getInstance().getSiteId(accName,siteName);		
		if(siteID == null) {
			throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site") + ": " + siteName);
		}
		return siteID;
	}
	
	/**
	 * jxl's Label takes column, then row, so this adds an account heading in column 4 of the first
	 * row and a sample value in rows 1 to 4 below it.
	 */
	public WritableSheet modifySampleXLSSheet(WritableSheet sheet) throws Exception {
		Label label0 = new Label(4,0,bnd.getString("sdp.msp.common.account"));
		Label label1 = new Label(4,1,"Sample Account");
		Label label2 = new Label(4,2,"Sample Account");
		Label label3 = new Label(4,3,"Sample Account");
		Label label4 = new Label(4,4,"Sample Account");
		sheet.addCell(label0);
		sheet.addCell(label1);
		sheet.addCell(label2);
		sheet.addCell(label3);
		sheet.addCell(label4);
		return sheet;
	}
	
	/**
	 * For every entity except GROUP, adds "account": {"id": ...} to inputJSON, choosing the
	 * account from the entity. For ORG, the entity id itself is used unless it is null or -1, in
	 * which case the thread-local account is kept. SITE and DEPARTMENT look up the account of the
	 * site, or of the department's site. A null entity id keeps the thread-local account.
	 */
	protected JSONObject addMSPInputData(JSONObject inputJSON,int assocTableIndex, Long entityID,  String associatedEntity) throws Exception{
			Long accID = MSPThreadLocal.getAccountId();
		
			if(!"GROUP".equals(associatedEntity)){
			
				switch(associatedEntity) {
					case "ORG":
						if(entityID!=null && entityID!=-1){
							accID = entityID;
						}
						break;
					case "SITE":
						if(entityID!=null){
							accID = AccountUtil.getInstance().getAccountForSite(entityID);
						}
						break;
					case "DEPARTMENT":
						if(entityID!=null) {
							accID = AccountUtil.getInstance().getAccountForSite(AssetUtil.getInstance().getSiteDepartment(entityID));
						}
						break;	
					default:
						accID = MSPThreadLocal.getAccountId();
						break;
				}		
				inputJSON.put("account", new JSONObject().put("id", accID));
			}		
				return inputJSON;
		
	}
	
	
	/**
	 * Appends an ACCOUNTID equality on the table at assocTableIndex for every entity type except
	 * GROUP. If orgRoleCrit is null, the account condition becomes the whole criteria.
	 */
	protected Criteria addMSPCriteria(Criteria orgRoleCrit,int assocTableIndex, Long entityID, String entityType) throws Exception {
		if(!"GROUP".equals(entityType)){
			Long accID=null;
			if((APIContext.getAPIRequest()!=null) && APIContext.getAPIRequest().entity.isDynamicEntity()){
				accID = AccountUtil.getInstance().getMSPOrganization();
			}
			else{
				try{
					// A NumberFormatException while reading the thread-local account is logged.
					// accID then stays null, and the condition compares ACCOUNTID with null.
					accID = MSPThreadLocal.getAccountId();
				}
				catch (NumberFormatException e){
						logger.log(Level.WARNING,"Exception getting account from thread local:",e);
						accID=null;
				}
			}
			if("ORG".equals(entityType)){
				// An ORG entity id other than null or -1 overrides the account chosen above.
				if(entityID!=null && entityID!=-1){
					accID = entityID;
				}
			}
			Criteria mspCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], "ACCOUNTID"), accID, QueryConstants.EQUAL);
			if(orgRoleCrit!=null)
			{
				orgRoleCrit=orgRoleCrit.and(mspCrit);
			}
			else
			{
				orgRoleCrit=mspCrit;
			}
		}
		return orgRoleCrit;
	}
	
	/**
	 * Returns roleCrit unchanged when the thread-local map has no "1" entry. Otherwise it adds the
	 * current account on the mapping table matching associatedEntity. GROUP and any unlisted
	 * entity also leave it unchanged. roleCrit must be non-null whenever an account condition is
	 * added.
	 */
	protected Criteria addMSPCriteriaforOrgRole(Criteria roleCrit, String associatedEntity) throws Exception {
		Long accID=null;
		if(MSPThreadLocal.get().get("1") != null){
			accID = MSPThreadLocal.getAccountId();
		}else{
			return roleCrit;
		}
		if(!"GROUP".equals(associatedEntity)){
			switch(associatedEntity) {
				case "ORG":
					roleCrit = roleCrit.and(new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL));
				break;
				case "SITE":
					roleCrit = roleCrit.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL));
				break;
				case "DEPARTMENT":
					roleCrit = roleCrit.and(new Criteria(Column.getColumn("DeptRoleToUserMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL));
				break;
				case "REGION":
					roleCrit = roleCrit.and(new Criteria(Column.getColumn("RegionRoleToUserMapping", "ACCOUNTID"), accID, QueryConstants.EQUAL));
					break;
			}					
		}
		return roleCrit;
	}
	
	/**
	 * The account-manager role returns all managers from MSPDeskUtil. The point-of-contact role
	 * returns the single contact of the requester's account, or an empty list if the requester has
	 * no account. Every other role falls through to the parent. The requester account is looked up
	 * for any non-manager role, even when it is not used.
	 */
	@Override
	public   ArrayList<Long> getOrgRoleUserFor(Long reqId,Long roleId,Long queueIDForGroupRoles) throws Exception {
		logger.log(Level.INFO," in getOrgRoleUserFor with reqId "+ reqId +" and roleId "+roleId);
		if(roleId.equals(MSPDeskUtil.getInstance().getAccountManagersRoleId())){
			return MSPDeskUtil.getInstance().getAllAccountManagers(roleId, reqId);
		}
		Long accountId=AccountUtil.getInstance().getRequesterAccount(reqId);
		
		if(roleId.equals(MSPDeskUtil.getInstance().getPointOfContactRoleId())){
			ArrayList<Long> PocList=new ArrayList<>();
			if(accountId!=null){
				Long POCId=AccountUtil.getInstance().getPointOfContactForAccount(accountId);
				PocList.add(POCId);
			}
			return PocList;
		}
		return super.getOrgRoleUserFor(reqId,roleId,queueIDForGroupRoles);
	}
	/**
	 * Excludes the account-manager and point-of-contact roles from role drop-downs, since those
	 * two are resolved by this class rather than through user mappings.
	 */
	protected Criteria getOrgRoleDropDownMspCriteria() throws Exception {
		ArrayList RoleIds = new ArrayList();
		RoleIds.add(MSPDeskUtil.getInstance().getAccountManagersRoleId());
		RoleIds.add(MSPDeskUtil.getInstance().getPointOfContactRoleId());
		Criteria mspCri = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), RoleIds.toArray(), QueryConstants.NOT_IN);
		return mspCri;
	}
	/**
	 * For the point-of-contact role, returns a one-element array {"user": {"id": ...}} for the
	 * current account's contact; dynamic-entity API requests use the MSP organization instead. If
	 * no account is found, the parent handles the call.
	 */
	@Override
	public JSONArray getAssociationDetails(Long entityID,Long orgRoleId,Long userID) throws Exception{
		if(MSPDeskUtil.getInstance().getPointOfContactRoleId().equals(orgRoleId)){
			JSONArray returnArray=new JSONArray();
			Long accID=null;
			if((APIContext.getAPIRequest()!=null) && APIContext.getAPIRequest().entity.isDynamicEntity()){
				accID = AccountUtil.getInstance().getMSPOrganization();
			}
			else{
				accID = MSPThreadLocal.getAccountId();
			}
			if(accID!=null){
				Long pocId=AccountUtil.getInstance().getPointOfContactForAccount(accID);
				JSONObject pocObj=new JSONObject();
				pocObj.put("user",new JSONObject().put("id",pocId));
				returnArray.put(pocObj);
				return returnArray;
			}
		}
		return super.getAssociationDetails(entityID,orgRoleId,userID);
	}
}
