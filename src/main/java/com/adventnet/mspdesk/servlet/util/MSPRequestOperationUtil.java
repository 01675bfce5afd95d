/*
 * Adds account-and-site handling to the base request-operation utility. A lazily created
 * singleton, taken from a configured util class or built directly, builds requester lookup queries
 * narrowed by account, site and the logged-in technician's site mappings. It also works out which
 * site a new or edited request belongs to by rewriting a shared Properties map of request
 * parameters (site, siteId, accountId, requester keys, canAdd) and copying the chosen site id onto
 * the WorkOrderForm. handleMSPRequesterMailBasedAccount reads the ACCOUNT_FROM_INPUT and
 * SITE_FROM_INPUT copies that setRequesterAndSite stores, so those keys are present only if that
 * method ran first on the same Properties. The remaining methods add account and contract details
 * to request output and collect work log user-defined fields.
 */
package com.adventnet.mspdesk.servlet.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class MSPRequestOperationUtil extends RequestOperationUtil {

    private static MSPRequestOperationUtil mspRequestOperationUtil = null;
    /**
     * Keys read from and written into the request Properties and the user lookup maps passed
     * between these methods.
     */
    protected static final String USER_ID = "USER_ID";   
    protected static final String REQUESTER = "requester";
    protected static final String REQUESTEREMAIL = "requesterEmail";
   
    protected static final String SITE = "site";
    protected static final String SITEID = "siteId";
    protected static final String ACCOUNT = "account";
    protected static final String ACCOUNTID = "accountId";
    /**
     * Hold copies of the raw account and site inputs, taken before setRequesterAndSite rewrites or
     * clears the original keys; handleMSPRequesterMailBasedAccount reads these copies.
     */
    protected static final String ACCOUNT_FROM_INPUT = "accountFromInput";
    protected static final String SITE_FROM_INPUT = "siteFromInput";
    private static final Logger LOGGER = Logger.getLogger(MSPRequestOperationUtil.class.getName());
    
    /**
     * If MSPDeskUtil cannot be obtained, the failure is only logged and mspDeskUtil stays null.
     */
    public MSPRequestOperationUtil(){
        try{
            mspDeskUtil = MSPDeskUtil.getInstance();
        }catch(Exception ex){
            LOGGER.log(Level.INFO,"Exception occurred while creating instance for mspdeskutil"+ex);
        }
    }

    /**
     * Initializes the Singleton class.
     */
    private static class ObjectHolder {
        /**
         * Set once, when the holder class is first loaded on the first getInstance call; it stays
         * null if the lookup throws, because the fallback sits inside the same try.
         */
        public static MSPRequestOperationUtil instance;
        static {
            try {
                ServiceDeskUtil util = ServiceDeskUtil.getInstance();
                // Asks the util class registry for REQUESTOPERATION_UTIL; if the configured class
                // is not this type, the cast throws ClassCastException, which the catch below
                // logs.
                instance =(MSPRequestOperationUtil) util.getUtilClassInstance("REQUESTOPERATION_UTIL", null);
                if (instance == null) {
               
                // Fall back to a direct instance when no util class is configured
                   instance = new MSPRequestOperationUtil();
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Unable to instantiate class for MSPRequestOperationUtil:",e);
            }
            
        }
    }
    /**
     * Returns the holder's instance, which is null if initialization failed.
     */
    public static MSPRequestOperationUtil getInstance() {
        return ObjectHolder.instance;
    }
    
    MSPDeskUtil mspDeskUtil = null;
     /**
         * Use this method to get the user ID of user for the name seen in WODetails_IR
         * @param userMap : the comination of name, email, accountID, siteID and requesterid
         * @return The requester id
	 */
    protected String getRequesterID(HashMap userMap, Properties requestProp) {
        String reqID = null;
        // A USER_ID already present in the request takes precedence and skips the name lookup
        // entirely.
        if(requestProp.get(USER_ID) !=null)
        {
            reqID = (String) requestProp.get(USER_ID);
        }else
        {
            // The lookup's result is read back from userMap under USER_ID rather than from a
            // return value.
            getUserIDForName(userMap);
            reqID = (String) userMap.get(USER_ID);
          // A missing or placeholder result ("NULL" or "0") is treated as a permission failure
          // only when an explicit requesterid was given: the message goes into requestProp under
          // canAdd and null is returned. Without requesterid, such a value is returned unchanged.
          if(userMap.containsKey("requesterid")){   
             if(reqID == null || reqID.equals("NULL") || reqID.equals("0")) {
                LOGGER.log(Level.INFO, "User/Requester does not have privilege to add the request in this site");
                requestProp.put("canAdd", "User/Requester does not have privilege to add the request in this site");
                    return null;  
            }
          }   
        } 
        return(reqID);
       
    }
    /**
     * Resets the request to no site ("0") and drops the requester, email, site id and account id
     * keys; the account name and the *_FROM_INPUT copies are kept.
     */
    protected void clearRequesterValues(Properties requestProp){
         requestProp.put(SITE, "0");
         requestProp.remove(REQUESTER);
         requestProp.remove(REQUESTEREMAIL);
         requestProp.remove(SITEID);
         requestProp.remove(ACCOUNTID);
         LOGGER.log(Level.FINE, "The value we got in clear is: {0} ",requestProp.keySet());                
       }

     /**
      * Narrows the base user query. A given requesterid fixes SDUser.USERID. A technician found
      * this way is matched through UserSiteMapping and AccountSiteMapping for the requested
      * account. Requesters are filtered by account via RequesterAccountMapping under an SCP
      * license, or otherwise by department site and account. Returns null, with canAdd set in
      * userMap, when sites are enabled and the requester id has no site.
      */
     @Override
     public SelectQuery getUserSQL(HashMap userMap) throws Exception {
        SelectQuery sq = super.getUserSQL(userMap);
        Criteria c1 = sq.getCriteria();
        Boolean isRequester = true;
        //Getting the technician site info
        Vector<Long> loggedInUserSiteMappingCache = null;
        Long[] loggedInUserSiteMappingCacheArray = null;
        // Site mappings are loaded only when the logged-in user is a technician; otherwise
        // loggedInUserSiteMappingCacheArray stays null.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Long reqID = null;
             if(ServiceDeskUtil.getInstance().getUserType(userID).equals("Technician")) {
                 loggedInUserSiteMappingCache = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                 loggedInUserSiteMappingCacheArray = loggedInUserSiteMappingCache.toArray(new Long[loggedInUserSiteMappingCache.size()]);
             }
         if(userMap.containsKey("requesterid")) { 
             // requesterid is held as a String, so a non-numeric value throws
             // NumberFormatException out of this method.
             reqID = Long.parseLong((String) userMap.get("requesterid"));
             if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(reqID))) {
                 isRequester = false;
             }else if(ServiceDeskUtil.getInstance().isSiteEnabled()&& ServiceDeskUtil.getInstance().getUserSite(reqID).equals(-1L) ){
                 LOGGER.log(Level.INFO, "user with this requesterid does not exist..");
                  userMap.put("canAdd", "Invalid RequesterID");
                    return null;  
            }
            c1 = c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), reqID, QueryConstants.EQUAL));
         }
        if(isRequester){
            // Under an SCP license accounts map directly to requesters, and the account filter
            // applies only when no requesterid already fixes the user.
            if(ServiceDeskUtil.isSCPLicense()){
                if(!userMap.containsKey("requesterid")){
                    if(userMap.get(ACCOUNTID) != null){
                        sq.addJoin(new Join("AaaUser", "RequesterAccountMapping",
                        new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
                        Long accountId=(Long)userMap.get(ACCOUNTID);
                                // An account id of 0 is replaced by null before the criterion is
                                // built, so 0L is never compared as an account id.
                                if(accountId.longValue()==0L)
                                    accountId=null; 
                        c1 = c1.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId,QueryConstants.EQUAL));
                    }    
                }
            }else{
                // The department joins are added once if either site or account is set, because
                // both filters below go through DepartmentDefinition.
                if(userMap.get(SITEID) != null || userMap.get(ACCOUNTID) != null){
                    sq.addJoin(new Join("AaaUser", "UserDepartment",
                        new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
                            sq.addJoin(new Join("UserDepartment", "DepartmentDefinition",
                        new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN));
                          
                }
                   // The site filter is skipped when requesterid is given, since the user is
                   // already fixed by id.
                   if((userMap.get(SITEID) != null) && (!userMap.containsKey("requesterid"))){
                         c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), userMap.get(SITEID),QueryConstants.EQUAL));   
                   }   
                   // Account filtering chains DepartmentDefinition to AccountSiteMapping by
                   // SITEID, then to AccountDefinition by account id.
                   if(userMap.get(ACCOUNTID) != null){
                          sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping",
                        new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
                        sq.addJoin(new Join("AccountSiteMapping", "AccountDefinition",
                        new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
                           c1 = c1.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userMap.get(ACCOUNTID),QueryConstants.EQUAL)); 
                           // Restrict to the sites the logged-in technician is mapped to
                           if(ServiceDeskUtil.getInstance().getUserType(userID).equals("Technician")) {
                               // The array used here was filled at the top under the same
                               // Technician check, so it is populated in this branch.
                               if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                                   c1 = c1.and(new Criteria(Column.getColumn( "AccountSiteMapping","SITEID"),loggedInUserSiteMappingCacheArray ,QueryConstants.IN));  
                           }
                   }
            }
        }else{
            // Branch for a requesterid that belongs to a technician: matching runs from the
            // technician's mapped sites to the accounts those sites belong to.
            sq.addJoin(new Join("AaaUser", "UserSiteMapping",
            new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping",
            new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
                
                // Restrict to the sites the logged-in technician is mapped to
                if(ServiceDeskUtil.getInstance().isRestrictedAccess())
                    c1 = c1.and(new Criteria(Column.getColumn( "UserSiteMapping","SITEID"),loggedInUserSiteMappingCacheArray ,QueryConstants.IN)); 
                   // Precondition: userMap holds a non-null ACCOUNTID. The account id is compared
                   // as a string, with the trailing false flag passed to the criterion.
                   c1 = c1.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), userMap.get(ACCOUNTID).toString(),QueryConstants.EQUAL,false)); 
        }        
        // Every filter above was accumulated in c1 and is applied to the query only here.
        sq.setCriteria(c1);
        LOGGER.log(Level.FINE, "sql = {0} ",RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
}
  
    /**
     * Loads the WorkOrder row by id and returns its SITEID, or null when no such work order
     * exists.
     */
    public Long getSiteForWorkOrder(Long woId) throws Exception {
      DataObject workorderDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (workorderDO.containsTable("WorkOrder")){
               Row woRow = workorderDO.getRow("WorkOrder");
               return (Long)woRow.get("SITEID");
            }
        return null;
    }
    /**
     * Use this method to set any other fields (Example account) to
     * WOdetails_IR
     */
    protected void addOtherFieldsToRequestDetails(LinkedHashMap hashOutput, HashMap templateHash, DataObject personalityDO) throws Exception {
           // Uses only the first WorkOrder row of the personality data; the account is resolved
           // from that work order id and stored by name under ACCOUNT.
           Row woRow = personalityDO.getFirstRow("WorkOrder");
          hashOutput.put("ACCOUNT", AccountUtil.getInstance().getAccountName(MSPDeskUtil.getInstance().getWOAccountId((Long)woRow.get("WORKORDERID"))));
       }
    
     /**
      * Sets the request's site and account by rewriting requestProp along one of four paths. A
      * plain requester without the account manager role gets their own site. An edit of an
      * existing work order keeps or remaps its site. A request naming a requester resolves account
      * and site from the inputs. Any other request falls back to the logged-in user's site.
      * Exceptions inside are printed and swallowed; paths that return early skip copying SITEID to
      * the form.
      */
     protected void setRequesterAndSite(Properties requestProp,WorkOrderForm f){
        // Keeps the email under both its camel-case and lower-case keys. If both exist, the
        // camel-case value wins, because it is copied down first and then copied back.
        if (requestProp.containsKey(REQUESTEREMAIL)) {
            requestProp.put(REQUESTEREMAIL.toLowerCase(), requestProp.get(REQUESTEREMAIL));
        }
        if (requestProp.containsKey(REQUESTEREMAIL.toLowerCase())) {
            requestProp.put(REQUESTEREMAIL, requestProp.get(REQUESTEREMAIL.toLowerCase()));
        } 
        if(requestProp.containsKey(ACCOUNT)){
            requestProp.put(ACCOUNT_FROM_INPUT,requestProp.get(ACCOUNT));
        }
         if(requestProp.containsKey(SITE)){
            requestProp.put(SITE_FROM_INPUT,requestProp.get(SITE));
        }
        LOGGER.log(Level.FINE, "The value we got is: {0} ",requestProp.keySet());
        try {
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            // Requesters without the SDAccountManager role cannot choose requester or site: those
            // inputs are cleared and the requester's own site is used.
            if (userType.equals("Requester") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                clearRequesterValues(requestProp);
                  ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
                  Long siteId = sd.getRequesterSite(sd.getUserId());
                  if(siteId.longValue() == -1L) //EMail-If site is not available from requester, get it from to_address
                  {
                      // Uses the account matched from the __to_Address property and that account's
                      // default site; if no account matches, siteId stays -1.
                      Long accountID = MSPDeskUtil.getInstance().getAccountIdForEmailAddress(requestProp.getProperty("__to_Address"));
                      if(accountID!=null){
                          siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
                      }
                     LOGGER.log(Level.FINE, "The acc id & site id={0}, {1}",new Object[]{accountID,siteId});
                  }
                  LOGGER.log(Level.FINE, "setting the siteid for the requester is {0}",siteId);
                  requestProp.put(SITEID, siteId);
                  // The logged-in user becomes the requester; returning here skips setting the
                  // form's site id at the end.
                  requestProp.put("requesterid",sd.getUserId());
                  return;
            }
            else {
                String operation = requestProp.getProperty("operation");
                // Edits of an existing work order by users without the account manager role keep
                // the site within the work order's current account.
                if( ("EditRequest".equalsIgnoreCase(operation) || "EDIT_REQUEST".equalsIgnoreCase(operation)) && requestProp.containsKey("workOrderID") &&! ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
                    String wo =requestProp.getProperty("workOrderID");
                    Long woID = new Long(wo);
                    Long siteId = 0L;
                    Long accId = 0L;
                    if(requestProp.containsKey(SITE)){
                        String siteName =requestProp.getProperty(SITE);
                        try{
                            // Resolves the site name within the account that owns the work order's
                            // current site: site, then account, then account name, then the site
                            // id for that name.
                            siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(woID);
                            accId = AccountUtil.getInstance().getAccountForSite(siteId);
                            String accName = AccountUtil.getInstance().getAccountName(accId);
                            siteId = AccountUtil.getInstance().getSiteId(accName, siteName);  
                        }catch(Exception exp){
                            exp.printStackTrace();
                        }
                        LOGGER.log(Level.FINE, "THE SITE ID IS for site {0} is {1}",new Object[]{siteName,siteId});                        
                    }
                    // If the name did not resolve (null or 0), the work order's current site is
                    // kept.
                    if(siteId == null || siteId.longValue() == 0L){
                        try{
                            siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(woID);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        LOGGER.log(Level.FINE, "THE SITE ID IS {0}",siteId);            
                    }
                    requestProp.put(SITEID,siteId);
                    // accId stays 0 unless a site name was supplied and the lookups reached
                    // getAccountForSite before any failure.
                    requestProp.put(ACCOUNTID,accId);
                      
                 } else if (requestProp.containsKey(REQUESTER) || requestProp.containsKey(REQUESTEREMAIL) || requestProp.containsKey("requesterid")) {
                        // Branch for requests naming a requester by name, email or id: account and
                        // site names from the input are resolved to ids, and the requester is
                        // looked up within them.
                        HashMap userMap = new HashMap();
                        String site = (String)requestProp.get(SITE);
                        String account = (String)requestProp.get(ACCOUNT);
                        Long siteId = null;
                        Long accountId = null;
                        
                        if(account != null){
                            try {
                                // If the account lookup throws, the requester inputs are cleared
                                // and the method returns without setting SITEID or the form.
                                accountId = AccountUtil.getInstance().getMSPAccountIdLowerCase(account);
                                requestProp.put(ACCOUNTID, accountId);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                clearRequesterValues(requestProp);
                                return;
                            }
                        }                        
                        // No account given, an unknown account, or one the current user is not
                        // permitted for: the requester inputs are discarded and the logged-in
                        // user's own site is used instead.
                        if(accountId == null || (accountId != null && !AccountUtil.getInstance().isUserPermittedForAccount(accountId, null)))
                        {
                            LOGGER.log(Level.FINE, "The accountId before clearing is {0}",accountId);
                            clearRequesterValues(requestProp);
                            //have to set the siteid of the loggedin user
                            ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
                            Long userSiteId = sd.getRequesterSite(sd.getUserId());
                            requestProp.put(SITEID, userSiteId);
                            return;
                        }
                        userMap.put(ACCOUNTID, accountId);
                        userMap.put("name", requestProp.get(REQUESTER));
                        userMap.put("email", requestProp.get(REQUESTEREMAIL));
                        userMap.put("isTech", false);
                        if(requestProp.containsKey("requesterid")){
                            userMap.put("requesterid",requestProp.getProperty("requesterid"));
                        }
                        if (site != null) {
                                try {
                                    siteId =  AccountUtil.getInstance().getSiteId(account, site);
                                    LOGGER.log(Level.FINE, "The siteId for account {0} and site {1} is {2}",new Object[]{account,site,siteId}); 
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                
                                // A site name that cannot be resolved is reset to "0" with siteId
                                // 0, and the requester is then looked up across the whole account
                                // below.
                                if(siteId == null){
                                    site = "0";
                                    siteId = new Long(0L);
                                }else{
                                    userMap.put(SITEID, siteId);  
                                    userMap.put(SITE, site);
                                    // With a resolved site, the requester is first looked up
                                    // within that site. A canAdd entry from the lookup is copied
                                    // to requestProp and a bare exception is thrown, which the
                                    // outer catch prints before the form receives whatever SITEID
                                    // the properties hold.
                                    getUserIDForName(userMap);
                                    if (userMap.containsKey("canAdd")) {
                                         requestProp.put("canAdd", userMap.get("canAdd"));
                                        throw new Exception();
                                    }
                                }
               
                         }
                         //In SCP USER_ID wont be sent as it will be same for the account. So if we send site too we wont be getting it. So we are removing this.
                         if (account != null && userMap.containsKey("USER_ID")==false) {
                                   // account is always non-null here, because a null account
                                   // leaves accountId null and returns above. So this branch
                                   // depends only on whether the site-scoped lookup found USER_ID;
                                   // if it did not, the lookup is repeated over the whole account
                                   // without site keys.
                                   userMap.remove(SITEID);
                                   userMap.remove(SITE);
                                   getUserIDForName(userMap);
                                   if (userMap.containsKey("canAdd")) {
                                         requestProp.put("canAdd", userMap.get("canAdd"));
                                        throw new Exception();
                                    }
                                   LOGGER.log(Level.FINE, "Site is removed from usermap");
                                String reqId = (String) userMap.get(USER_ID);
                                siteId = null;
                               try {
                                    // The site id is looked up again from site, which may be null
                                    // or the "0" set above.
                                    siteId =  AccountUtil.getInstance().getSiteId(account, site); 
                                    requestProp.put(SITEID, siteId);
                                    LOGGER.log(Level.FINE, "The site id put in requestProp is {0}", siteId);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } 
                             try {
                                 Long userId = ServiceDeskUtil.getInstance().getUserId();
                                 // A site the logged-in user is not permitted for is dropped, so
                                 // the fallbacks below decide the site. Both ids are passed as
                                 // strings.
                                 if(siteId != null && !ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId+"", userId+""))
                                       {
                                           LOGGER.log(Level.FINE, "The is not permitted for siteId {0}", siteId);
                                           siteId = null;
                                       }
                                 LOGGER.log(Level.FINE, "before setting site the siteId is {0} and userId is {1} ", new Object[]{siteId, userId});
                                 // When a requester was found but no usable site, the requester's
                                 // own site is used if the logged-in user is permitted for it; the
                                 // requester id is parsed from the USER_ID string.
                                 if (userMap.containsKey(USER_ID)) {
                                     if (siteId == null) {
                                         siteId = ServiceDeskUtil.getInstance().getRequesterSite(new Long(reqId));
                                         LOGGER.log(Level.FINE, "The SiteID for the reqId {0} is {1}", new Object[]{reqId, siteId});
                                        if(siteId != null && !ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId+"", userId+"")){//unauthorized
                                            siteId=null;
                                        }else{ //authorized- user tries to update site to requester site
                                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                                            requestProp.put(SITE, siteName);   
                                            requestProp.put(SITEID, siteId);
                                            LOGGER.log(Level.FINE, "The value for siteId {0} and siteName {1} is updated.", new Object[]{siteId,siteName});                                            
                                        }
                                     }
                                 }else{
                                     if(siteId == null){ //EditRequest using mailID
                                        // With no requester found and no usable site, the
                                        // account's default site is used, named "Common Site".
                                        siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
                                        LOGGER.log(Level.FINE, "The SiteID for the accountId {0} is {1}", new Object[]{accountId, siteId});
                                        requestProp.put(SITE,"Common Site");   
                                        requestProp.put(SITEID,siteId);
                                        LOGGER.log(Level.FINE, "The value for siteId {0} and Common Site is updated", siteId);  
                                     }else{
                                        requestProp.put(SITEID,siteId);
                                        LOGGER.log(Level.FINE, "The value for siteId {0} is updated", siteId);
                                     }
                                 }
                                                                
                             } catch (Exception ex) {
                                 ex.printStackTrace();
                             }
                         }else{
                             try{
                                 // Reached only when the site-scoped lookup above put USER_ID into
                                 // this fresh userMap, so siteId is the site resolved from the
                                 // input name.
                                 requestProp.put(SITEID,siteId);
                             }catch(Exception ex){
                                ex.printStackTrace();
                             }
                         }
                 }
                 else{
                     clearRequesterValues(requestProp); //Anonymous case
                     //have to set the siteid of the loggedin user
                     ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
                     Long siteId = sd.getRequesterSite(sd.getUserId());
                     requestProp.put(SITEID, siteId);
                 }
            }          
        }catch(Exception ex){
             ex.printStackTrace();
        }
    // Runs after every path that does not return early, including after caught exceptions; a
    // missing SITEID reaches the form as the string "null".
    Long mspSiteId = (Long) requestProp.get(SITEID);
    f.setSiteID(String.valueOf(mspSiteId));    
}  
   /**
    * Returns the number as plain text with no date formatting, e.g. 1500 gives "1500".
    */
   public String convertLongToDate(Long datevalue) throws Exception {
    return (String.valueOf(datevalue));
   }
        
    /**
     * Adds the contract id and name to the base details only when the work order's contract id is
     * nonzero; empty data adds nothing.
     */
    @Override
    public void generateGetDetails(DataObject personalityDO, LinkedHashMap hashOutput, String woId,String... varArg) throws ServletException, Exception
		{
        HashMap templateHash=null;
        if (!personalityDO.isEmpty()) {
            super.generateGetDetails(personalityDO,hashOutput,woId,varArg);
            Long contractId = MSPBillingUtil.getInstance().getContractId(new Long(woId));
            if(contractId.longValue() != 0L) {
                hashOutput.put("CONTRACTID", contractId);
                hashOutput.put("CONTRACTNAME", MSPBillingUtil.getInstance().getContractNameFromContractId(contractId));
            }
        }
   }   
 /**
         * Parses the request, gets the user defined fields (if any) and sets them in Map
         * @param requestProp: Have the request params
         * @param workLogParams: Have other params of work log to create as well as should have the UDF
         * @return Map : all the parameters to create the worklog including UDF.
         */
 public Map setWorkLogUdfInMap(Properties requestProp, Map workLogParams) throws Exception {
        try {
            // The UDF vector is positional: index 1 holds display names, 3 columns, 4 property
            // names, 5 field types, 6 defaults and 7 a column-to-picklist map. An empty vector
            // means no work log UDFs and leaves workLogParams unchanged.
            Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkLog_Fields");
            if (udfVector.size() > 0) 
            {
                String displayName = null, fieldType = null, columnName = null, propName = null,defaultValue=null;
                Vector aliasNameVec = (Vector) udfVector.get(1);
                Vector columnVec = (Vector) udfVector.get(3);
                Vector udfPropVec = (Vector) udfVector.get(4);
                Vector fieldTypeVec = (Vector) udfVector.get(5);
                Vector defaultValueVec = (Vector) udfVector.get(6);
                Vector udfFormNameVec = (Vector) udfVector.get(8);
                Map colNameVsPickListValues = (Map) udfVector.get(7);

                String param_values = new String();
                 for (int i = 0, noOfAlias = aliasNameVec.size(); i < noOfAlias; i++) {
                    displayName = (String) aliasNameVec.get(i);
                    fieldType = (String) fieldTypeVec.get(i);
                    columnName = (String) columnVec.get(i);
                    propName = (String) udfPropVec.get(i);
                    defaultValue = (String) defaultValueVec.get(i);
                     List pickList = (List) colNameVsPickListValues.get(columnName);
                    String udfValue = getUDFValueForKey(requestProp, displayName);
                    // A supplied value is accepted unless the field is a pick list and the value
                    // is not one of its options, e.g. options High and Low with input Med sets
                    // nothing and does not apply the default. The literal "null" stores null, and
                    // a missing value falls back to the default.
                    if (udfValue != null && (!"Pick List".equals(fieldType) || pickList.contains(udfValue))) {
                        param_values = udfValue;
                        if(param_values!=null && "null".equals(param_values)) param_values=null;
                         workLogParams.put(propName,param_values);
                        LOGGER.log(Level.FINE, " Inside setWorkOrderUDF() loop and value set for {0}", propName);
                    }else if(udfValue == null && defaultValue != null ) workLogParams.put(propName,defaultValue);
                   
                }
            }
        } catch (Exception ex) {
            // Errors are printed, and the map is returned with whatever fields were set before the
            // failure.
            ex.printStackTrace();
        }

        return workLogParams;
    }

/**
 * Acts only when the logged-in user is an MSP requester creating a request for themselves (no
 * requester id on the form, or the same id). A valid account from the saved input decides the
 * site; otherwise the account matched from the mail's to and cc addresses does, replacing the
 * form's site only when that site belongs to a different account.
 */
public void handleMSPRequesterMailBasedAccount(WorkOrderForm wof,Properties requestProp) throws Exception
{
    Long userID = ServiceDeskUtil.getInstance().getUserId();
    String requesterId = wof.getReqID();
    if(userID != null && (requesterId == null || userID.equals(Long.parseLong(requesterId)) ) && MSPDeskUtil.getInstance().isMSPRequester(userID))// in this case, requester is creating the request and setting the site  
    {
        boolean setBasedOnEMail = true;            
        if (requestProp.containsKey(REQUESTER) || requestProp.containsKey(REQUESTEREMAIL) || requestProp.containsKey("requesterid")) 
        {
            String account = (String)requestProp.get(ACCOUNT_FROM_INPUT);
            if (account != null) {
                Long parsedAccountId = AccountUtil.getInstance().getMSPAccountIdLowerCase(account);
                if(parsedAccountId !=null){
                    setBasedOnEMail = false;
                    String site = (String)requestProp.get(SITE_FROM_INPUT);
                    Long siteId = null;
                    // A blank or missing site name falls back to the account's default site.
                    if (site != null && !"".equals(site)) {
                        siteId = AccountUtil.getInstance().getSiteId(account, site);
                    }
                    if(siteId == null){
                        siteId = AccountUtil.getInstance().getDefaultSiteForAccount(parsedAccountId);
                    }
                    wof.setSiteID(siteId.toString());
                }
            }
        }
        if(setBasedOnEMail)// get site based on account name from to address in email
        {
            String toAddress =requestProp.getProperty("__to_Address");
            String ccAddress =requestProp.getProperty("__cc_Address");
            // The to addresses come first, then a comma and the cc addresses, e.g. "to1,cc1", for
            // a single account lookup.
            StringBuffer mailAddressesToGetAccountFor = new StringBuffer(toAddress);
            if(ccAddress != null && !"".equals(ccAddress))
            {
                mailAddressesToGetAccountFor.append(",");
                mailAddressesToGetAccountFor.append(ccAddress);
            }
            Long accountId = MSPDeskUtil.getInstance().getAccountIdForEmailAddresses(mailAddressesToGetAccountFor.toString());
            Long currentSiteId = null;
            // An empty or "0" site id counts as no current site, so getAccountForSite is called
            // with null.
            if(wof.getSiteID() != null && ! wof.getSiteID().equals("") && !wof.getSiteID().equals("0")){
                currentSiteId = Long.valueOf(wof.getSiteID());
            }
            // The site changes only if the mail's account differs from the account owning the
            // current site, so a site already chosen within that account is kept.
            if(accountId != null && !accountId.equals(AccountUtil.getInstance().getAccountForSite(currentSiteId))){
               Long siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
               wof.setSiteID(siteId.toString());
               LOGGER.log(Level.INFO, "Setting site ID {0} in Account {1} based on to e-mail address and requester being MSP Requester",new Object[]{siteId,accountId});
            }
        }
    }
}
}
