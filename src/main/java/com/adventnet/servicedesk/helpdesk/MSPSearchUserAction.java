/*
 * Guards the requester search action and adds a block operation to it. An account manager is first
 * checked against the account held in the per-thread context. A single requester named in the
 * request may then replace the form's selection. When the block button was pressed, the selected
 * requesters have their sessions ended and their account lock details cleared, and are then
 * blocked, after which control goes to the requester list view. Requests without the block button
 * fall through to the parent action.
 */
package com.adventnet.servicedesk.helpdesk;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MSPSearchUserAction extends SearchUserAction
{

	private Logger logger = Logger.getLogger(MSPSearchUserAction.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
		throws Exception
		{

			// Only users with the account manager role are checked: the account their own user
			// record belongs to must equal the account id stored under key "1" in the thread-local
			// map, otherwise the request ends at the AuthError forward.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
				String reqAccId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()).toString();
				String accountId = (String) MSPThreadLocal.get().get("1");
				if(!reqAccId.equals(accountId)){
					return mapping.findForward("AuthError");
				}
			}

			String block = request.getParameter("blockButton");
			SearchUserForm searchForm = (SearchUserForm) form;
			// A userCIID parameter replaces whatever list the form carried with that one id, so
			// blocking one requester takes the same path as a multi-select.
			if(request.getParameter("userCIID") != null){
				String userCiid = request.getParameter("userCIID");
				String[] userList = new String[]{userCiid};
				searchForm.setDelUserList(userList);

			}
			if(block != null){
				String[] blockUserList = searchForm.getDelUserList();
				logger.log(Level.FINE,"blockUserList : {0}",blockUserList);
				if(blockUserList != null){
					try
					{
						RememberMeUtil util = new RememberMeUtil();
						SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
						// The form holds CI ids, and these are mapped to user ids for the session
						// and lock lookups. Each user id has its active sessions removed and its
						// account id collected, and all collected ids have their lock details
						// cleared in one call.
						String[] blockUserIdList = CMDBUtil.getInstance().getUserIdList(blockUserList);
						ArrayList<Long> accountIds = new ArrayList<Long>();
						if(blockUserIdList.length > 0){
							for (int i = 0; i < blockUserIdList.length; i++) {
								util.removeAllActiveSessions(new Long(blockUserIdList[i]));
								logger.log(Level.INFO,"Requester session remove successfully...!!!");
								accountIds.add(util.getAccountID(Long.valueOf(blockUserIdList[i])));
							}
							if(accountIds.size() > 0){
								ssutil.removeAccountLockDetails(accountIds);
								logger.log(Level.INFO,"Requester locked details remove successfully...!!!");
							}
						}
					   // The block itself runs on the original CI id list after sessions are
					   // already ended, so a failure here leaves those sessions removed.
					   MSPCMDBUtil.getInstance().blockRequesterList(blockUserList);
						ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.viewrequest.requesterblockmsg"));
					}
					catch(DataAccessException dae){
					    logger.log(Level.SEVERE,"Exception occurred while blocking Requester : ",dae);
						Hashtable ht = new Hashtable();
						String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.norequesterdata");
						ht.put("ER_NO_DATA_EXISTS",errMsg);
						errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.requesterfk_delete");
						ht.put ("ER_ROW_IS_REFERENCED",errMsg);
						errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.viewrequest.requesterblockerrormsg");
						ht.put("Default_Message",errMsg);
						ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
					}
					catch(Exception e){
						logger.log(Level.SEVERE,"Exception occurred while blocking Requester : ",e);
						ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.viewrequest.requesterblockerrormsg"),true);
					}
				}
				// Reached whether blocking succeeded, failed or had nothing selected; the outcome
				// is carried only by the messages added to the request.
				return mapping.findForward("showReqListView");
			}
			return super.execute(mapping,form,request,response);
		}

}
