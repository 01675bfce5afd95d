/*
 * Narrows the requester list query that the parent controller builds, according to the module the
 * list is opened from and the accounts the current user may see. getSelectQuery takes the parent's
 * query. For the e-mail CC, intermediate editing, change and on-behalf-of modules, it joins the
 * account-to-site mapping and ANDs account conditions onto the query's criteria. Any other module
 * gets the parent query back unchanged. getTechCriteria resolves the account the same way as the
 * intermediate editing branch and returns that account's technician IDs, sharing the
 * CC_WF_ACCOUNTID session attribute with getSelectQuery.
 */
package com.adventnet.mspdesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.action.RequesterListViewController;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPRequesterListViewController extends RequesterListViewController 
{
	private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.setup.action.MSPRequesterListViewController");
        	
	/**
	 * Every added condition is ANDed onto the parent's criteria, so it can only shrink the list
	 * the parent would show.
	 */
	protected SelectQuery getSelectQuery(Criteria userCrit,String fromModule,String showUserForSite,Criteria usergpcrt, Long ciTypeId,String userViewType)  throws Exception{
		
    	SelectQuery sdpQuery = super.getSelectQuery(userCrit,fromModule,showUserForSite,usergpcrt, ciTypeId, userViewType);
     
    	if(("WorkOrder_EMailCC".equals(fromModule)) || ("Intermediate_Editing".equals(fromModule))){
			String accountId=null;
			// A requester who is editing is pinned to their own account; everyone else takes the
			// account from the WF_ACCOUNTID request parameter.
			if("Intermediate_Editing".equals(fromModule) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
				accountId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()).toString();
			}else{
				// thread-local key "15" holds the current HTTP request
				HttpServletRequest request=(HttpServletRequest)MSPThreadLocal.get().get("15");
				accountId=request.getParameter("WF_ACCOUNTID");
				// A usable parameter is remembered in the session as CC_WF_ACCOUNTID. Follow-up
				// requests that omit it, or send the literal string "null", then reuse the last
				// chosen account.
				if((accountId != null) && (!"null".equals(accountId)))
					request.getSession(false).setAttribute("CC_WF_ACCOUNTID",accountId);
				else
					accountId=(String) request.getSession(false).getAttribute("CC_WF_ACCOUNTID");
			}	
			Object orgAccountId = ServiceDeskUtil.getInstance().getAvailableOrganization();
			HashSet accSet = null;
			// An account ID of "0" widens the filter to every account of the logged-in user, and
			// any other value restricts it to that one account. The organization from
			// getAvailableOrganization is added in both cases, so "7" gives the set {7, org}.
			if("0".equals(accountId)){
				accSet = new HashSet(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
				accSet.add(orgAccountId);
			}else{
				accSet = new HashSet();
				accSet.add(accountId);
				accSet.add(orgAccountId);
			}
			// The inner join on SITEID matches each user's department site against the account
			// set, so users whose site maps to none of those accounts drop out.
			sdpQuery.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
			Criteria criteria=sdpQuery.getCriteria();
			criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accSet.toArray(), QueryConstants.IN));
			// Only users with status ACTIVE are offered in these two modules.
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			sdpQuery.setCriteria(criteria);
			
		}
    	else if(("Change").equals(fromModule)){
    		// For changes the account comes from thread-local key "1" rather than from the
    		// request.
    		String accountId=(String)MSPThreadLocal.get().get("1");
    		ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
    		// The block is skipped only when the account is "0" and the user holds SDAdmin, so
    		// that administrator sees the parent list unfiltered. For example, a non-admin with
    		// "0" gets an IN filter over all their accounts, while anyone with "12" gets ACCOUNTID
    		// = 12.
    		if(!("0".equals(accountId)) || !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
    			Long accId = new Long(accountId);
    			sdpQuery.addJoin(new Join("SiteDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
    			Criteria crit = null;
    			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && ("0".equals(accountId))){
    				crit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), userAccounts.toArray(),QueryConstants.IN);
    			}	
    			else
    				crit= new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId,QueryConstants.EQUAL);
    			// ORing in the technician IDs of account accId keeps those users in the list even
    			// when their site's account fails the account condition. The lookup uses accId in
    			// the "0" case as well.
    			crit = crit.or(new Criteria(Column.getColumn("SDUser", "USERID"), AccountUtil.getInstance().getAccountTechIds(new Long[]{accId},ServiceDeskUtil.getInstance().getUserId()).toArray(), QueryConstants.IN));
    			Criteria sdpCriteria = sdpQuery.getCriteria();
    			sdpCriteria = sdpCriteria.and(crit);
    			sdpQuery.setCriteria(sdpCriteria);
    		}	
    	}else if("OnBehalfOf_User".equals(fromModule)){
    		// The on-behalf-of list is narrowed to the requester's own account only when
    		// SHOW_OBOUSERS is "All", in any letter case. Other values leave the parent query as
    		// it is.
    		String filter=GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
    		if("All".equalsIgnoreCase(filter)){
    			sdpQuery.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
    			Long accountId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
    			Criteria criteria=sdpQuery.getCriteria(); 
    			Criteria accCriteria =new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
    			// If the parent query carries no criteria yet, the account condition becomes the
    			// whole criteria.
    			if(criteria!= null){
    				criteria = criteria.and(accCriteria);
    			}else{
    				criteria = accCriteria ;
    			}
    			sdpQuery.setCriteria(criteria);
    		}
    	}
    	logger.log(Level.FINE, "The query is:{0}", sdpQuery);
    	return sdpQuery;
    }
    
    
    /**
     * Returns the technician IDs of the account in play when the request's fromModule is
     * Intermediate_Editing, and null for every other module. A requester is tied to their own
     * account. Others use WF_ACCOUNTID and fall back to the CC_WF_ACCOUNTID session value stored
     * by getSelectQuery, so when the parameter is absent, a request that saved the value must have
     * come first.
     */
    protected ArrayList getTechCriteria() throws Exception{
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		HttpServletRequest req = (HttpServletRequest) MSPThreadLocal.get().get("15");
		if(("Intermediate_Editing").equals(req.getParameter("fromModule"))){
			Long accId=null;
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
				accId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
			}else{
				String acId = req.getParameter("WF_ACCOUNTID");
				if(acId == null || "null".equals(acId)){
					acId=(String)req.getSession().getAttribute("CC_WF_ACCOUNTID");
				}
				accId=new Long(acId);
			}	
			return AccountUtil.getInstance().getAccountTechIds(new Long[]{accId},loggedUserID);
		}
		return null;
	}
    
}
