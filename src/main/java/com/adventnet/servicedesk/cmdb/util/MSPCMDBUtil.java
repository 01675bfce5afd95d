/*
 * Adds account- and site-aware behaviour to the CMDB utilities it extends. It maps CIs to accounts
 * through PortalAccounts and through a CI's site, and creates or resolves sites during imports. It
 * blocks relationships that cross accounts and keeps CI.SITEID in step with user departments. It
 * also builds cached attribute-to-column maps for CI types, including inherited types. One lazily
 * created instance is shared through getInstance, and the Technician CI type id is cached in a
 * static field.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.MSPCMDBUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPCMDBUtil extends CMDBUtil implements MSPCMDBUtilStub
{
    /**
     * Shared by every method of the class, including the static getResourceCIID.
     */
    private static Logger logger = Logger.getLogger("com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil");
    /**
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static MSPCMDBUtil util=null;
    /**
     * Type id of the Technician CI type, resolved on first use in isUserAllowedForCI; it stays
     * null until that lookup yields a value.
     */
    private static Long techCITypeID = null;
    private MSPCMDBUtil() throws Exception
    {
    
    }
    /**
     * Synchronized so that concurrent first calls cannot build two instances; the constructor is
     * private, so this is the only way to get one.
     */
    public static synchronized MSPCMDBUtil getInstance() throws Exception
    {
	if(util==null)
	{
	    util = new MSPCMDBUtil();
	}
	return util;
    }
    /**
     * Reads the CIID column of the PortalAccounts row whose ACCOUNTID matches; returns null when
     * no row matches or the row has no CI.
     */
    public Long getCIIDForAccount(Long accId) throws Exception{
        Long ciId = null;
        DataObject accDO = DataAccessUtil.getInstance().get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accId,QueryConstants.EQUAL));
        if(!accDO.isEmpty()){
            Row ciRow = accDO.getFirstRow("PortalAccounts");
            ciId = (Long) ciRow.get("CIID");
        }
        return ciId;
    }
    /**
     * Reverse of getCIIDForAccount: matches PortalAccounts on CIID and returns the first matching
     * ACCOUNTID, or null.
     */
    public Long getAccountForCI(Long ciId) throws Exception{
        Long accId = null;
        DataObject accDO = DataAccessUtil.getInstance().get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "CIID"), ciId,QueryConstants.EQUAL));
        if(!accDO.isEmpty()){
            Row accRow = accDO.getFirstRow("PortalAccounts");
            accId = (Long) accRow.get("ACCOUNTID");
        }
        return accId;
    }
    /**
     * Works out the owning account name from the import request before it finds or creates the
     * site. With siteSelect "1", the account id comes from the accountName parameter. With any
     * other siteSelect value, the accountId parameter is a column index into the data row. Without
     * siteSelect, the account name stays null.
     */
    public Long getSiteIdForImport(Vector data, String siteName, HttpServletRequest req) throws Exception{
        String accountName = null;
        if(req.getParameter("siteSelect")!=null){
            if(!req.getParameter("siteSelect").equals("1")){
                accountName = getSiteName(data, req, req.getParameter("accountId"));
            }
            else{
                accountName = AccountUtil.getInstance().getAccountName(new Long(req.getParameter("accountName")));
            }
        }
        Long siteId = null;
        // A blank or null siteName yields null and creates no site, whatever account was resolved.
        if(siteName != null && !"".equals(siteName.trim())){
		    	siteId = AccountUtil.getInstance().getOrCreateSite(siteName, accountName);
        }
        return siteId;
    }
    
    /**
     * Takes the value at column position index of the import row; an index of "-1" or null means
     * no column was mapped, leaving the name empty.
     */
    private String getSiteName(Vector data,HttpServletRequest req,String index) throws Exception{
        String siteName = "";
    if(index != null && !"-1".equals(index)){
        siteName=(String)data.get(Integer.parseInt((index)));
    }
    String siteId = req.getParameter("siteId");

    // Falls back to the siteId request parameter only when the row gave a blank name and the
    // parameter is present and is not the literal text "null".
    if("".equals(siteName.trim()) && !"null".equals(siteId) && siteId != null)
    {
        siteName = ServiceDeskUtil.getInstance().getSiteName(new Long(siteId));
        
    }
    return siteName;
    }
    /**
     * Two-step lookup: CI.SITEID for the CI, then the account mapped to that site. When no CI row
     * matches, null is passed on as the site id.
     */
    public Long getCIAccountId(Long ciId) throws Exception{
        Long siteId = null;
        DataObject siteDO = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId,QueryConstants.EQUAL));
        if(!siteDO.isEmpty()){
            Row siteRow = siteDO.getFirstRow("CI");
            siteId = (Long) siteRow.get("SITEID");
        }
        return AccountUtil.getInstance().getAccountForSite(siteId);
    }
    @Override
    public DataObject addRelationshipForCI(AddRelationshipForWSForm form) throws Exception{
        String ciId = form.getciId();
        Long ciAccountId1 = getCIAccountId(new Long(ciId));
        HashMap relAttrMap=form.getAllAttrDataHash();
        // Goes straight to the inherited handling when the source CI has no account, belongs to
        // the MSP organization, or the attribute map flags isSWIns as "true"; no account check is
        // made on the targets then.
        if(ciAccountId1 == null ||   AccountUtil.getInstance().getMSPOrganization().equals(ciAccountId1) || (relAttrMap!=null && "true".equals(relAttrMap.get("isSWIns")))){
            return super.addRelationshipForCI(form);
        }
        else{
            String[] selectedCIIds = form.getCheckbox();
            // Each selected target CI must have no account, share the source CI's account, or
            // belong to the MSP organization. The first target that meets none of these aborts the
            // whole call before anything is added.
            for(int i = 0;i < selectedCIIds.length;i++){
                Long ciAccountId2 = getCIAccountId(new Long(selectedCIIds[i]));
                if(ciAccountId2 == null || ciAccountId1.equals(ciAccountId2) || AccountUtil.getInstance().getMSPOrganization().equals(ciAccountId2)){
                }
                else{
                    throw new Exception("Cannot Add Relationship for other Account");
                }
            }
            return super.addRelationshipForCI(form);
        }
    }
    /**
     * Raises an exception when any of the given relationship ids touches a USER_DEPARTMENT link
     * between active portal users, so the caller's operation stops; it updates no site.
     */
    protected void updateCISiteIfNeeded(long[] selectedCIRelId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CIRelationshipsHierarchy"));
        // Each hierarchy row is joined to both of its relationships (CIRel1, CIRel2), and each
        // side then down through portal user, SD user and department under its own numbered alias.
        sq.addJoin(new Join("CIRelationshipsHierarchy", "CIRelationships", new String[]{"CIRELATIONSHIPID"}, new String[]{"CIRELATIONSHIPID"}, "CIRelationshipsHierarchy", "CIRel1", Join.LEFT_JOIN));
        sq.addJoin(new Join("CIRelationshipsHierarchy", "CIRelationships", new String[]{"CIRELATIONSHIPID2"}, new String[]{"CIRELATIONSHIPID"}, "CIRelationshipsHierarchy", "CIRel2", Join.LEFT_JOIN));
        sq.addJoin(new Join("CIRelationships", "PortalUsers", new String[]{"CIID"}, new String[]{"CIID"}, "CIRel1", "PortalUsers1", Join.LEFT_JOIN));
        sq.addJoin(new Join("CIRelationships", "PortalUsers", new String[]{"CIID2"}, new String[]{"CIID"}, "CIRel2", "PortalUsers2", Join.LEFT_JOIN));
        sq.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, "PortalUsers1", "SDUser1", Join.LEFT_JOIN));
        sq.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, "PortalUsers2", "SDUser2", Join.LEFT_JOIN));
        sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, "SDUser1", "UserDepartment1", Join.LEFT_JOIN));
        sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, "SDUser2", "UserDepartment2", Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("PortalUsers1", "CIID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers2", "CIID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers1", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers2", "ID"));
        sq.addSelectColumn(Column.getColumn("CIRel1", "RELATIONSHIPTEXT"));
        sq.addSelectColumn(Column.getColumn("CIRel2", "RELATIONSHIPTEXT"));
        // Matches rows where the selected id is in either hierarchy column. The status conditions
        // apply to both aliases, so both sides need an active portal user.
        Criteria cr = new Criteria(Column.getColumn("CIRelationshipsHierarchy","CIRELATIONSHIPID"), selectedCIRelId,QueryConstants.IN);
        cr = cr.or(new Criteria(Column.getColumn("CIRelationshipsHierarchy","CIRELATIONSHIPID2"), selectedCIRelId,QueryConstants.IN));
        cr = cr.and(new Criteria(Column.getColumn("PortalUsers1","STATUS"), "ACTIVE",QueryConstants.EQUAL));
        cr = cr.and(new Criteria(Column.getColumn("PortalUsers2","STATUS"), "ACTIVE",QueryConstants.EQUAL));
        // Either side's relationship text may be USER_DEPARTMENT for the row to count.
        Criteria cr1 = new Criteria(Column.getColumn("CIRel1","RELATIONSHIPTEXT"),"USER_DEPARTMENT",QueryConstants.EQUAL);
        cr1 = cr1.or(new Criteria(Column.getColumn("CIRel2","RELATIONSHIPTEXT"),"USER_DEPARTMENT",QueryConstants.EQUAL));
        sq.setCriteria(cr.and(cr1));
        DataObject ownerDO = DataAccessUtil.getInstance().get(sq);
        if (!ownerDO.isEmpty()) {
            Iterator itr = null;
            Vector errorVec = new Vector();
            // Only PortalUsers1 or PortalUsers2 rows trigger the exception; a non-empty result
            // that holds neither table lets the method return normally.
            if (ownerDO.containsTable("PortalUsers1")) {
                itr = ownerDO.getRows("PortalUsers1");
            } else if (ownerDO.containsTable("PortalUsers2")) {
                itr = ownerDO.getRows("PortalUsers2");
            }
            if (itr != null) {
                throw new Exception("User Department association cannot be deleted");
            }
        }
    }
    /**
     * Updates CI table's SITEID
     * for user Department change.
     *
     * @param userIds ids of the users whose department changed.
     * @param deptId id of the new department, or null for no site.
     * @exception Exception.
     */
    public void updateCITablesSiteIdForUserDeptChange(Object[] userIds,String deptId) throws Exception {
    	// A null deptId skips the lookup and passes a null site on, which clears SITEID on the
    	// users' CIs.
    	Long siteId =null;
    	if(deptId != null){
		    Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID") , deptId,QueryConstants.EQUAL);
		    siteId = (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition",crit,"SITEID");
		}
    	updateCITablesSiteIdForUsers(userIds,siteId);
    }
    
    /**
     * Updates CI table's SITEID
     * for the CIs of the given users.
     *
     * @param userIds ids of the users.
     * @param siteId site id to set.
     * @exception Exception.
     */

    public void updateCITablesSiteIdForUsers(Object[] userIds,Long siteId) throws Exception {
	// Resolves each user to its CI through SDUser.CIID, then sets SITEID on all those CIs in one
	// bulk update, so the number of statements does not grow with the number of users.
	logger.log(Level.INFO, "updateCITablesSiteIdForUsers - siteId is {0}", siteId);
	Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userIds, QueryConstants.IN);
	Vector ciIds = DBUtilities.getInstance().getResultVector("SDUser", crit, "CIID");
	UpdateQueryImpl uquery = new UpdateQueryImpl("CI");
	Criteria c = new Criteria(Column.getColumn("CI", "CIID"), ciIds.toArray(),QueryConstants.IN);
	uquery.setCriteria(c);
	uquery.setUpdateColumn("SITEID", siteId);
	ResourcesUtil.getInstance().update(uquery);
    }

    /**
    * Technician CIs are always allowed; other CIs fall back to the default check.
    */
    @Override
    public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception
    {
	// Resolved once and kept in the static field; while the lookup returns null it is tried again
	// on each call.
	if(techCITypeID==null){
	    techCITypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Technician"));
	}
        // A CI whose type id equals the Technician type id is allowed without the inherited
        // per-user check.
        if(techCITypeID!=null && techCITypeID.equals(CMDBUtil.getInstance().getCITypeId(ciId)))
        {
            return true;
        }
        return super.isUserAllowedForCI(userId, ciId);
    }
	
	/**
	 * Returns CIID to CINAME for the asset CIs on one site. The transformer fills the same map
	 * that is returned, so rows read before a failure are kept. Any failure in building or running
	 * the query yields an empty or partial map instead of an exception.
	 */
	public Hashtable<Long, String> getAllCIs(Long siteid){
		final Hashtable<Long, String> ciList = new Hashtable<Long, String>();
        try{
            SelectQuery ciQry = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
			ciQry.addSelectColumn(Column.getColumn("CI", "CIID"));
            ciQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
            ciQry.addSelectColumn(Column.getColumn("CI", "SITEID"));
			Criteria finalCriteria = ciQry.getCriteria();
            // Appends the site condition to the base asset query's existing criteria, so both must
            // hold.
            finalCriteria = finalCriteria.and(new Criteria(new Column("CI","SITEID"), siteid, QueryConstants.EQUAL));
            ciQry.setCriteria(finalCriteria);
            logger.log(Level.FINE,"CI Fetch Query is {0}",RelationalAPI.getInstance().getSelectSQL(ciQry));
            logger.log(Level.INFO,"Database connection Is Requested : getAllCIs");
            return SDQueryExecutor.execQuery(ciQry,new SDQueryExecutor.SDDataSetTransformer<Hashtable<Long,String>>() {
				@Override
				public Hashtable<Long, String> transform(DataSet data) {
					try{
						while(data.next())
						{
							// A row with a null CINAME makes toString throw; the catch below ends
							// the loop, and later rows are not added.
							ciList.put((Long)data.getValue("CIID"), (data.getValue("CINAME")).toString());
                        }
					}
					catch (Exception ex) {
						logger.log(Level.FINE, "Exception while processing ciQry : {0}", ex.getMessage());
					}
					return ciList;
				}
			});
		  }catch(Exception e){e.printStackTrace();}
		return ciList;
	}
	
	/**
	 * Returns null without querying when siteId is null. When several resources share the name on
	 * the site, the CIID of the first row is returned.
	 */
	public static Long getResourceCIID(String resourceName, Long siteId) throws Exception {
        	if(siteId!=null){
		    SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		    Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, QueryConstants.EQUAL,false);
		    cri = cri.and(new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL));
		    query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		    query.addSelectColumn(Column.getColumn("Resources", "CIID"));
		    query.setCriteria(cri);
		    DataObject dObj = DataAccessUtil.getInstance().get(query);
		    if (dObj.containsTable("Resources")) {
		        Row row = dObj.getFirstRow("Resources");
		        return (Long) row.get("CIID");
		    }
        	}
        return null;
    }
	/**
	 * The inner join keeps only asset CIs whose site is mapped to one of the given accounts. The
	 * result maps CIID to CINAME, or is null if anything fails.
	 */
	public Map getAssetCIsForAccounts(Long[] accountIds)
	{
		Map assetMap = null;
		try
		{
			SelectQuery ciQry = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
			ciQry.addJoin(new Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"},Join.INNER_JOIN));
			ciQry.addSelectColumn(Column.getColumn("CI", "CIID"));
			ciQry.addSelectColumn(Column.getColumn("CI","CINAME"));
			Criteria finalCriteria = ciQry.getCriteria();
			finalCriteria = finalCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"),accountIds, QueryConstants.IN));
			ciQry.setCriteria(finalCriteria);
			logger.log(Level.FINE,"Asset CI Query is {0}",RelationalAPI.getInstance().getSelectSQL(ciQry));
			DataObject assetDO = DataAccessUtil.getInstance().get(ciQry);
			assetMap = ServiceDeskUtil.getInstance().getAsHashtable(assetDO, "CI", "CIID", "CINAME");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return assetMap;
	}
	
	/**
	 * The cached map holds two kinds of entries: attribute label to "CI_<table>_<column>", and
	 * that same column key to its default value. For example, label "Serial" on table Workstation,
	 * column SERIAL, gives "Serial" -> "CI_Workstation_SERIAL" and "CI_Workstation_SERIAL" -> its
	 * default. A missing CIType or Attributes table returns null and caches nothing.
	 */
	public Map getAttributeMap(Long ciTypeId) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Map<String,String> attributeMap = (HashMap) CacheUtil.getFromCache("MSPCIATTRIBUTESHASH_"+ciTypeId);
        Map<String,String> defaultValueMap = new HashMap<String,String>();
		if(attributeMap==null){
			DataObject dobj = super.getCITypeAttrDOFromCache(ciTypeId);
            if(dobj.containsTable("CIType")){
                Row ciTypeRow=dobj.getFirstRow("CIType");
                String citypeTableName = (String)ciTypeRow.get("TABLENAME");
                if (dobj.containsTable("Attributes")) {
                    attributeMap = new HashMap<String,String>();
					List tableNames = new ArrayList();
					tableNames.add("CITypeAttribute");
					tableNames.add("Attributes");
                    Iterator rowIter = dobj.getRows("Attributes");
                    while(rowIter.hasNext())
                    {
                        Row r = (Row)rowIter.next();
                        String key = (String)r.get("ATTRIBUTE");
                        try
                        {
                            // Uses the translated label for the user's locale when the bundle has
                            // one; otherwise the raw ATTRIBUTE text is kept.
                            key = bnd.getString(key);
                        }
                        catch(Exception ee){}
                        String columnName = (String)r.get("COLUMNNAME");
                        String defaultVal = (String)r.get("DEFAULT_VALUE");
                        String valueString		= "CI_"+citypeTableName+"_"+columnName;
                        attributeMap.put(key, valueString);
                        defaultValueMap.put(valueString, defaultVal);
                    }
                    // Defaults are merged only after every label is mapped, so the two kinds of
                    // entries live side by side in one map.
                    attributeMap.putAll(defaultValueMap);
                    Long parentCIType = getParentCIType(ciTypeId);
                    if(parentCIType != null){
                        // Recurses up the type hierarchy and merges the parent's entries last, so
                        // on a duplicate key the parent's value replaces the child's.
                        Map<String, String> parentAttributeMap = getAttributeMap(parentCIType);
                        if(parentAttributeMap != null && !parentAttributeMap.isEmpty()){
                            attributeMap.putAll(parentAttributeMap);
                        }
                    }
					// Cached under the type id and registered against the CITypeAttribute and
					// Attributes tables.
					CacheUtil.addToCache("MSPCIATTRIBUTESHASH_"+ciTypeId,attributeMap,tableNames);
				}
			}
		}
		return attributeMap;
	}
    
    /**
     * Reads the hierarchy from the full CI type DataObject instead of querying; returns null for a
     * top-level type with no CITypeHierarchy row.
     */
    public Long getParentCIType(long ciTypeID) throws Exception{
        logger.log(Level.FINE," ciTypeID {0}",ciTypeID);
        DataObject dObject=getAllCITypes();
        Criteria ciTypeCriteria = new Criteria(new Column("CIType", "TYPEID"), ciTypeID, QueryConstants.EQUAL);
        Row ciTypeRow = dObject.getRow("CIType", ciTypeCriteria);
        Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"),ciTypeID, QueryConstants.EQUAL);
        Row ciTypeHierarchyRow = dObject.getRow("CITypeHierarchy", cr);
        Long parentTypeId = null;
        if(ciTypeHierarchyRow != null){
            parentTypeId = (Long)ciTypeHierarchyRow.get("PARENTTYPEID");
            logger.log(Level.FINE,"parent Type ID ++: {0}",parentTypeId);
        }
        return parentTypeId;
    }
	
	/**
     * Get CI attribute map from Properties.
     * @param props
     * @param ciTypeId
     */
    public Map getAttributeDataMap(Properties props , Long ciTypeId) throws Exception{
        // Builds column key to value from the given properties, seeded with the CI type id under
        // CI_CI_CITYPEID.
        Map attributeMap = getAttributeMap(ciTypeId);
        HashMap dataMap = new HashMap();
		dataMap.put("CI_CI_CITYPEID", ciTypeId);
		if(attributeMap != null && !attributeMap.isEmpty())
        {	
            for (Iterator<String> e = attributeMap.keySet().iterator(); e.hasNext() ; )
            {
				String key = e.next() ;
				// Business Impact is skipped, so it never takes a value from the properties or a
				// default.
				if(key.equals("Business Impact")){
					continue;
				}
				// Property names are matched in lower case, so a property named "serial" supplies
				// the label "Serial".
				String colValue = props.getProperty(key.toLowerCase());
				if(colValue==null || colValue.isEmpty())
				{
					// Missing or empty property: the label leads to the column key, and the column
					// key leads to the stored default; only a non-empty result is put in the map.
					String defaultValueColName = (String)attributeMap.get(key);
					colValue = (String)attributeMap.get(defaultValueColName);
				}
				String colName = (String)attributeMap.get(key);
                if((colValue != null) && (!"".equals(colValue)))
                {
                    dataMap.put(colName, colValue);
                }
            }

        }
        return dataMap;
    }
    
    /**
     * Looks up the attribute whose ATTRIBUTE text equals colName in the cached type DataObject;
     * returns null when there is no such attribute or no Attributes table.
     */
    public String getDefaultValue(String colName, Long ciTypeId)throws Exception{
        DataObject dobj=super.getCITypeAttrDOFromCache(ciTypeId);
        Criteria crit = new Criteria(Column.getColumn("Attributes", "ATTRIBUTE"), colName, QueryConstants.EQUAL);        
        if (dobj.containsTable("Attributes")) {            
            Row r_attribute = dobj.getRow("Attributes", crit);
            String defaultValue;
                if(r_attribute != null)
                {
                    defaultValue = (String) r_attribute.get("DEFAULT_VALUE");
                }
                else{
                    defaultValue = null;
                }
        return defaultValue;
        }
        return null;
    }
    
    /**
     * Strips the "CI_<module>_" prefix to get the column name; with module Workstation the prefix
     * is 15 characters long. Any exception in this process, such as an attribute shorter than the
     * prefix, yields false.
     */
    public boolean isDateField(String att,String module){
		try
		{
			String moduleCI = "CI_"+module+"_";
			String columnName = att.substring(moduleCI.length(), att.length());
			String dataType = CMDBUtil.getInstance().getDataTypeIdFromAttributes(columnName);
			if(!"DateTime".equals(dataType))
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
    }
    
    /**
     * Tries format1, then format2, then yyyy-MM-dd, and always returns the date as yyyy-MM-dd. For
     * example, with format1 "dd/MM/yyyy" an input in that pattern comes back year-first. Only when
     * all three parsers fail is the last parse exception rethrown.
     */
    public String getFormattedDate(String format1,String format2, String date) throws Exception{
       
        logger.log(Level.FINE,"format1 {0}, format2 {1}, Input Date {2}",new Object[]{format1,format2, date});

        SimpleDateFormat inputParser1 = new SimpleDateFormat(format1);
        SimpleDateFormat inputParser2 = new SimpleDateFormat(format2);
        
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd"); 
        
        Date inputDate = null;
        
        try{
            inputDate = inputParser1.parse(date);
        }catch(Exception e){
            logger.log(Level.FINE,"Unable to parse the date with format1");
        
            try{
        inputDate = inputParser2.parse(date);
                
            }catch(Exception ex){
                logger.log(Level.FINE,"Unable to parse the date with format2:");
                
                try{
                    //fall back to the default yyyy-MM-dd format
                    inputDate = outputFormatter.parse(date);
                }catch(Exception ex1){
                    logger.log(Level.INFO,"Input data date format does not match the provided datetime/date format or the default yyyy-MM-dd format",ex1);
                    throw ex1;
                }
                
            }
            
        }
        
        String outputDate = outputFormatter.format(inputDate);
        
        logger.log(Level.INFO,"Output Date"+outputDate);
        
        return outputDate;
    }
           
	public void blockRequesterList(String[] blockUserList) throws Exception{
		
		logger.log(Level.FINE,"Block Requester List invoked--->");
		
		// The converted list is parsed element by element into Long ids; a non-numeric entry
		// throws NumberFormatException before any user is blocked.
		String[] delUserList = getUserIdList(blockUserList);
		
        Long userID=ServiceDeskUtil.getInstance().getUserId();
        
		int length=delUserList.length;			
		Long[] ReqIDList=new Long[length];
			
			if(delUserList!=null){
				for (int i=0;i<delUserList.length;i++){
					ReqIDList[i]=Long.valueOf(delUserList[i]);
                }
			}
            logger.log(Level.INFO,"{0} is blocking these requesters, list of requester ids : {1}",new Object[]{userID,delUserList});
			// Blocking is done in one call for the whole converted list.
			MSPUserAdminUtil.getInstance().blockUserDetails(ReqIDList,"SDUser");
	}
	/**
	 * Same conversion as blockRequesterList, but the ids are taken directly from the argument with
	 * no getUserIdList step.
	 */
	public void unBlockRequesterList(String[] unBlockReqIds) throws Exception{
		logger.log(Level.FINE,"UnBlock Requester List invoked");
        Long userID=ServiceDeskUtil.getInstance().getUserId();
		int length=unBlockReqIds.length;
		Long[] ReqIDList=new Long[length];
		if(unBlockReqIds!=null){
			for (int i=0;i<unBlockReqIds.length;i++){
				ReqIDList[i]=Long.valueOf(unBlockReqIds[i]);
			}
        }
        logger.log(Level.INFO,"{0} is unblocking these requesters, list of requester ids : {1}",new Object[]{userID,unBlockReqIds});
		MSPUserAdminUtil.getInstance().unBlockRequesters(ReqIDList);
	}
		
	
	@Override
	public List<Long> getCITypesExcludedToHide() throws Exception {

		// Adds the ids of internal CI types named Account to the list returned by the parent.
		List excludedCITypeIds = super.getCITypesExcludedToHide();
		DataObject ciTypeDO = getAllCITypes();
		String []excludedCITypes={"Account"};
		Criteria cri=new Criteria(Column.getColumn("InternalCIType", "TYPENAME"),excludedCITypes,QueryConstants.IN,false);
		Iterator itr=ciTypeDO.getRows("InternalCIType",cri);
		while(itr.hasNext()){
			Row row=(Row)itr.next();
			if(row!= null){
				Long excludedCITypeId=(Long)row.get("TYPEID");
				if(excludedCITypeId!=null){
					excludedCITypeIds.add(excludedCITypeId);
				}
			}
		}
		return excludedCITypeIds;
	}
			
			@Override
			public Map<String, Object> getAllCIsForSelect(Long userId, String searchText , Integer dropdownLength,String selectedElementIds) throws Exception{
		// Adds location text to the names of Support Group, Department and Requester CIs in the
		// inherited "Other CIs" map. Putting to keys that already exist only replaces values, so
		// the iteration goes on without a concurrent-modification error.
		Map<String,Object> result = super.getAllCIsForSelect(userId, searchText, dropdownLength, selectedElementIds);
		
		LinkedHashMap<Long, String> ciMap = (LinkedHashMap <Long, String>)result.get("Other CIs");
		
		Iterator iter = ciMap.keySet().iterator();
		while(iter.hasNext()){
			Long ciId = (Long) iter.next();
			String ciType = CMDBUtil.getCITypeName(CMDBUtil.getInstance().getCITypeId(ciId));
			// The edited display names of the three types are compared with the CI's type name, so
			// renamed types are still matched.
			String supportGroupCIType = CMDBUtil.getInstance().getEditedCIType("Support Group");
			String departmentCIType = CMDBUtil.getInstance().getEditedCIType("Department");
			String requesterCIType = CMDBUtil.getInstance().getEditedCIType("Requester");
			if(ciType != null && (ciType.equals(supportGroupCIType) || ciType.equals(departmentCIType) || ciType.equals(requesterCIType))){
				String ciName = ciMap.get(ciId);
				Long siteID = AssetUtil.getInstance().getSiteId(ciId);
				if(siteID != null){
					String name = ServiceDeskUtil.getInstance().getSiteName(siteID);
					Long accountID = AccountUtil.getInstance().getAccountForSite(siteID);
					if(accountID != null){
						String accountName = AccountUtil.getInstance().getAccountName(accountID);
						// With an account for the site, a CI named "Desk" on site "S1" of account
						// "A1" becomes "Desk (A1,S1)"; without an account it is "Desk (S1)".
						name = accountName + "," + name;
					} 
					ciMap.put(ciId, ciName + " (" + name + ")" );
				}else{
					// CIs with no site get the "(Default Settings)" suffix.
					ciMap.put(ciId, ciName + " (Default Settings)" );
				}
			}
		}
		return result;
	}
}
