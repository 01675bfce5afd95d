/*
 * Adds MSP account handling to the problem and change utilities through one shared instance
 * returned by getInstance. sendNotification uses getProblemAccountID to tell whether a problem
 * belongs to the MSP organization, and then splits general-request mails by each recipient's
 * requester account. getAccountCABs lists the CAB IDs mapped to an account and caches them per
 * account, tied to the CABAccountMapping and ChangeConfigurations tables. getCABScopeCriteria and
 * appendAccountRestrictionCriteria build criteria that limit CAB rows or API child listings to the
 * accounts the current user is tied to.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPProblemAndChangeUtil extends ProblemAndChangeUtil {

    /**
     * Created on the first getInstance call and reused after that; getInstance is synchronized, so
     * concurrent first calls cannot create two instances.
     */
    private static MSPProblemAndChangeUtil mspPCUtil = null;

    private static Logger logger = Logger.getLogger(MSPProblemAndChangeUtil.class.getName());

    /**
     * Private, so instances come only from getInstance.
     */
    private MSPProblemAndChangeUtil() throws Exception {
    }

    public synchronized static MSPProblemAndChangeUtil getInstance() throws Exception {
        if (mspPCUtil == null) {
            mspPCUtil = new MSPProblemAndChangeUtil();
        }
        return mspPCUtil;
    }

    @Override
    public Long sendNotification(Long problemId, String toAddress, String title, String subject, Long senderId, String ccAddress, String notType, String module, String mode) throws Exception {
        // Only general-request problem notifications can be split; every other type falls through
        // to the plain parent call at the end.
        if (  (notType != null) && ( "PR_NOT_GNRL_REQ".equals(notType)) ){
            Long mspOrgId = AccountUtil.getInstance().getMSPOrganization();
            Long probAccId = getProblemAccountID(problemId);
            // Splitting needs all of these: the Problem module, MSP problems shown, a problem
            // owned by the MSP organization, and a mode other than SMS.
            if ("Problem".equals(module) && MSPDeskUtil.getInstance().showMSPProblems() && probAccId != null && mspOrgId.equals(probAccId) && !mode.equals("SMS"))  {
                String[] toAddrArray = (toAddress.split(","));
                int toAddrLength = toAddrArray.length;
                // A single address needs no grouping, so the parent sends it unchanged.
                if ( toAddrLength == 1)  {
                    return super.sendNotification(problemId, toAddress, title, subject, senderId, ccAddress, notType, module, mode);
                }
                else  {
                    // Groups addresses by requester account. For example, "a,b,c" where a and c
                    // belong to account 5 and b to account 7 gives {5:"a,c", 7:"b"}, and two
                    // notifications are sent.
                    HashMap<Long, String> accountMailMap = new HashMap<Long, String>();
                    ArrayList<Long> notificationID = new ArrayList<Long>();
                    for(int i = 0; i < toAddrLength; i++)  {
                        String userMail = toAddrArray[i];
                        Long userID = UserAdminUtil.getInstance().getUserId(userMail);
                        Long accID = AccountUtil.getInstance().getRequesterAccount(userID);
                        if (accountMailMap.containsKey(accID))  {
                            String existingMail = accountMailMap.get(accID);
                            existingMail = existingMail+","+userMail;
                            accountMailMap.put(accID, existingMail);
                        }
                        else    {
                            accountMailMap.put(accID, userMail);
                        }
                    }
                    if (!accountMailMap.isEmpty())  {
                        Iterator iter = accountMailMap.keySet().iterator();
                        while(iter.hasNext())  {
                            Long accountID = (Long) iter.next();
                            Long notID;
                            String addressToSend = accountMailMap.get(accountID);
                            // Only the group for the MSP organization's own users carries the CC
                            // addresses; every other account's notification is sent with a null
                            // CC.
                            if(mspOrgId.equals(accountID))  {
                                notID = super.sendNotification(problemId, addressToSend, title, subject, senderId, ccAddress, notType, module, mode);
                            }
                            else  {
                                notID = super.sendNotification(problemId, addressToSend, title, subject, senderId, null, notType, module, mode);
                            }
                            notificationID.add(notID);
                        }
                    }
                    // Only the first collected ID is returned. HashMap iteration order is
                    // unspecified, so which account's notification that is can vary.
                    return notificationID.get(0);
                }
            }
        }
        return super.sendNotification(problemId, toAddress, title, subject, senderId, ccAddress, notType, module, mode);
    }

    /**
     * Gets the problem through a v3 API GET call and reads problem.account.id. org.json throws
     * JSONException if the problem or account object or the id is absent.
     */
    public Long getProblemAccountID(Long problemId) throws Exception    {
        APIResult apiResult = SDPAPIUtil.invokeAPICall("problem", problemId, EntityOperation.GET, null, null, null, null, true, true, false, null, false, null,false).result;
        JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
        JSONObject problemJSON = result.getJSONObject("problem");
        JSONObject accountJSON = problemJSON.getJSONObject("account");
        Long problemAccountId = accountJSON.getLong("id");
        logger.log(Level.INFO, "problemId = {0}, problemAccountId = {1}", new Object[]{problemId,problemAccountId});
        return problemAccountId;
    }
    
    /**
     * Returns the CAB IDs mapped to the account. When the default-CAB feature is on, it also
     * returns those mapped to the MSP organization.
     */
    public ArrayList<Long> getAccountCABs(Long accountID) throws Exception	{
    	List chgCABTables = new ArrayList();
        chgCABTables.add("CABAccountMapping");
        chgCABTables.add("ChangeConfigurations");
        
        // A null here means nothing is cached for this account yet, so the list is built from the
        // database below.
        ArrayList<Long> cabIDList = (ArrayList) CacheUtil.getFromCache("CHANGE_ACCOUNT_CABS", accountID, chgCABTables, false); 
        
        if(cabIDList == null){
        	cabIDList = new ArrayList<Long>();
	    	Criteria cabAccCri = new Criteria(Column.getColumn("CABAccountMapping", "ORGID"), accountID, QueryConstants.EQUAL);
	        
	        if(MSPDeskUtil.getInstance().isDefaultCABFeatureEnabled()){
	            Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
	            // Skips the extra OR term when the account already is the MSP organization.
	            if(!mspAccountID.equals(accountID)){
	                cabAccCri = cabAccCri.or(new Criteria(Column.getColumn("CABAccountMapping", "ORGID"), mspAccountID, QueryConstants.EQUAL));
	            }
	        }
	            
	        DataObject cabDO = DataAccessUtil.getInstance().get("CABAccountMapping", cabAccCri);
	        // When no mapping rows match, the list stays empty and that empty list is still cached
	        // below.
	        if(cabDO.containsTable("CABAccountMapping")){
	            Iterator itr = cabDO.getRows("CABAccountMapping");
	            while(itr.hasNext()){
	                Row cabRow = (Row) itr.next();
	                cabIDList.add((Long)cabRow.get("CABID"));
	            }
	        }
	        
	        CacheUtil.addToCache("CHANGE_ACCOUNT_CABS", accountID, cabIDList, chgCABTables);
        }
    	
    	return cabIDList;
    }
    
    /**
     * Builds criteria matching CAB mappings for the logged-in user's own requester account. For
     * technicians it also matches every account returned by getUserAccounts.
     */
    public Criteria getCABScopeCriteria() throws Exception    {
    	Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
    	Long userAccountID = AccountUtil.getInstance().getRequesterAccount(loggedInUserID);
    	Criteria scopeCri = new Criteria(Column.getColumn("CABAccountMapping", "ORGID"), userAccountID, QueryConstants.EQUAL);
            
        if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID)){
            ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
            scopeCri = scopeCri.or(new Criteria(Column.getColumn("CABAccountMapping", "ORGID"), userAccounts.toArray(), QueryConstants.IN));
        }
        
        return scopeCri;
    }
    
    /**
     * Returns the ACCOUNTID of the first ChangeAccountMapping row for the change, or null when no
     * row exists.
     */
    public Long getChangeAccountID(Long changeId) throws Exception    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeAccountMapping"));
        sql.addSelectColumn(new Column("ChangeAccountMapping", "*"));
        Criteria cri = new Criteria (Column.getColumn("ChangeAccountMapping","CHANGEID"),changeId,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject changeMappingDO = DataAccessUtil.getInstance().get(sql);
        if (changeMappingDO.containsTable("ChangeAccountMapping"))	{
            return (Long)changeMappingDO.getFirstValue("ChangeAccountMapping", "ACCOUNTID");
        }
        return null;
    }
    
    public Criteria appendAccountRestrictionCriteria(Criteria crit, NavigationInfo navInfo, Column accountIDCol) throws Exception    {
        Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        
        // Narrows only child listings under a problem, and only for users without view-all rights;
        // in all other cases crit is returned unchanged.
        if ("problem".equals(navInfo.getParentEntity().getName()) && !(MSPAPIAdminUtil.getInstance().canUserViewAll(userID))) { //restrict the results to the accounts relevant to the parent problem
            
            ArrayList accountList = new ArrayList<Long>();
            
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
            	Long problemAccountId = MSPProblemAndChangeUtil.getInstance().getProblemAccountID(navInfo.getParentId());
                Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
                
                // For an MSP-owned problem a technician sees all their accounts. For a customer's
                // problem they see that account, plus the MSP organization when permitted for it.
                if (mspAccountID.equals(problemAccountId)) {
                    accountList = AccountUtil.getInstance().getUserAccounts(userID);
                } 
                else {
                    if(AccountUtil.getInstance().isUserPermittedForAccount(mspAccountID, null))	{
                        accountList.add(mspAccountID);
                    }
                    accountList.add(problemAccountId);
                }
            }
            else {
                // Non-technicians are limited to the account set on the current thread.
                accountList.add(AccountThreadLocal.getAccountId()); 
            }
            
            // The chosen accounts become an ACCOUNTID IN (...) condition merged into the incoming
            // criteria.
            crit = APIFrameworkUtil.mergeCriteria(crit, new Criteria(accountIDCol, accountList.toArray(), QueryConstants.IN));
        }
        
        return crit;
    }
}
