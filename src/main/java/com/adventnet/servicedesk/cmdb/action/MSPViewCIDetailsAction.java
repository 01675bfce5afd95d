/*
 * Decides what a user sees when opening a CI's details, with special handling for Account CIs and
 * the account tab. execute first reads mode and subMode and handles account add or bulk edit on
 * its own. Otherwise it resolves an account id and a CI id, applies several authorization gates
 * that forward to AuthError, and runs the inherited details view only when subMode is empty.
 * Further steps then add account, technician and instance-attribute data to the request and pick a
 * forward. getForwardToParam and getManagerRoleString override inherited hooks for Account CIs and
 * account-request managers.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.MSPServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPViewCIDetailsAction extends ViewCIDetailsAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // mode and subMode default to "" so the later equals and isEmpty checks need no null
        // guard.
        String mode = "";
        String subMode = "";
        boolean subAccount = false;
        String fromAccTab = request.getParameter("fromAccTab");
        String subTab = request.getParameter("subTab");
        
        if(request.getParameter("mode")!=null){
        	mode = request.getParameter("mode");
        }
        if(request.getParameter("subMode")!=null){
        	subMode = request.getParameter("subMode");
        }
        // subAccount is set for addSubAccount and viewSubAccount; it later stops the CI lookup by
        // account and the loading of account details, and it ends the account-tab path early.
        if(!subMode.isEmpty() && (subMode.equals("addSubAccount") || subMode.equals("viewSubAccount"))){
        	subAccount = true;
        }
        // Opening the sites sub-tab from the account tab clears mode, so the add and bulk-edit
        // branch below cannot be taken.
        if(fromAccTab!=null && fromAccTab.equals("true") && subTab!=null && subTab.equals("sites")){
        	mode = "";
        }
        ActionForward af = new ActionForward();
        // ciTypeId is the type id of whatever name the Account CI type is currently edited to, and
        // feeds every setCIInfoPropsInRequest call.
        Long ciTypeId = MSPCMDBUtil.getInstance().getCITypeId(MSPCMDBUtil.getInstance().getEditedCIType("Account"));
        // Adding an account or sub-account requires CreateAccounts, and bulk edit or bulk update
        // requires ModifyAccounts; this branch returns before the inherited view runs, with an
        // empty attDetails table.
        if(fromAccTab!=null && fromAccTab.equals("true") && (mode.equals("accAdd") || mode.equals("bulkEdit") || mode.equals("bulkUpdated") || subMode.equals("addSubAccount"))){
        	if((mode.equals("accAdd") || subMode.equals("addSubAccount"))&& !(request.isUserInRole("CreateAccounts"))){
        		return mapping.findForward("AuthError");
        	}
        	if((mode.equals("bulkEdit") || mode.equals("bulkUpdated"))&& !(request.isUserInRole("ModifyAccounts"))){
        		return mapping.findForward("AuthError");
        	}
        	AccountUtil.getInstance().setCIInfoPropsInRequest(request,ciTypeId.toString(),null,null);
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account"));
            request.setAttribute("attDetails", new Hashtable());
            AccountUtil.getInstance().setAccAttrInRequest(request);
            af = mapping.findForward("ViewOtherCIDetailsForAccount");
            String path = af.getPath();
			if(subAccount){
				// For a sub-account the forward path gains ?subAccount=true, so the target path
				// must have no query string already.
				path += "?subAccount=true";
			}
            af = new ActionForward(path);
            return af;
        }
        String accID = request.getParameter("accountID");
        // A missing accountID parameter, or one equal to "0", falls back to the request attribute
        // of the same name.
        if(accID==null || "0".equals(accID)){
            accID = (String)request.getAttribute("accountID");
        }
        // Outside the SCP license, anyone but SDAdmin must be authorized for the account; new Long
        // normalizes the id, so "007" is checked as "7", and a non-numeric id throws.
        if(accID != null && !ServiceDeskUtil.getInstance().isSCPLicense() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(new Long(accID)))) {
            return mapping.findForward("AuthError");
        }
        String ciIdStr = request.getParameter("ciId");
        // The literal string "null" counts as a missing CI id, and the request attribute is used
        // instead.
        if((ciIdStr==null || "null".equals(ciIdStr)) &&  request.getAttribute("ciId") != null) {
            ciIdStr = request.getAttribute("ciId").toString();
        }
        Long ciId = null;
        if(ciIdStr != null && !"null".equals(ciIdStr)) {
            ciId = new Long(ciIdStr);
        }
        
        Long ciAccId = MSPCMDBUtil.getInstance().getCIAccountId(ciId);
        // A CI that belongs to an account may be viewed only by a user whose requester account is
        // that account, or who is authorized for it.
        if (ciId != null && ciAccId != null && !ciAccId.equals(AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId())) && !AccountUtil.getInstance().isUserAuthorizedForAccount(String.valueOf(ciAccId))) { //No 18N
            return mapping.findForward("AuthError");
        }
        // When only an account is given, outside suggest and sub-account modes, its CI id is
        // looked up and put in the request as ciId.
        if(accID != null && ciIdStr == null && !"suggest".equals(subMode) && !subAccount){
            ciIdStr = AccountUtil.getInstance().getCIIDForAccount(accID);
            ciId = Long.valueOf(ciIdStr);
            request.setAttribute("ciId",ciId);
        }
        // Any non-empty subMode skips the inherited view, leaving af an empty forward unless a
        // later step replaces it.
        if(subMode.isEmpty()){
        	af = super.execute(mapping, form, request, response);
        }
        // When an SDAdmin opens a CI directly, without an account, the CI's linked user is
        // classified; ISDEFAULT_TECH stays false for non-technicians or when no user is linked.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ciIdStr != null && accID == null) {
        	boolean isDefaultTech =false;
        	Object userId = CMDBUtil.getInstance().getUserId(ciId);
	        	if(userId != null){
		        	String userIdStr = userId.toString();
		        	if(userIdStr!=null){
			        	if(ServiceDeskUtil.getInstance().getUserType(new Long(userIdStr)).equals("Technician")){
			        		Object[] associatedSites = UserAdminUtil.getInstance().getUserSiteIDs(new Long(userIdStr));
			        		// a technician with a "null" site entry is a default technician
			        		if(associatedSites != null && associatedSites.length > 0){
			        			int length = associatedSites.length;
			        			for(int i=0; i<length; i++){
	        						String siteId = associatedSites[i].toString();
	        						// The site id is compared as text, so a technician whose site
	        						// list includes an entry that prints as "null" counts as a
	        						// default technician.
	        						if("null".equals(siteId)){
	        							isDefaultTech = true;
	        							break;
	        						}
			        			}
			        		}
			        	}else{
			        		request.setAttribute("ISPOC", ServiceDeskUtil.getInstance().isUserContainsRole("SDPointOfContact",new Long(userIdStr)));
			        		request.setAttribute("ISACCOUNT_MANAGER", ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",new Long(userIdStr)));
			        	}
		        	}
	        	}
        	request.setAttribute("ISDEFAULT_TECH", isDefaultTech);
        }
        Long accId = MSPCMDBUtil.getInstance().getAccountForCI(ciId);
        // A second gate, skipped under the SCP license and for SDAdmin: for a CI tied to an
        // account, the user needs SDAccountAdmin or CMDB enabled, and must also be authorized for
        // that account.
        if(!ServiceDeskUtil.getInstance().isSCPLicense() && (accId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && !ServiceDeskUtil.getInstance().isCMDBEnabled(request)) || !AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())))) {
            return mapping.findForward("AuthError");
		}
		// An explicit accountID replaces the account found through the CI for all the steps below.
		if(accID!=null){
			accId = new Long(accID);
		}
    	if(accId != null) {
            AccountUtil accountUtil = AccountUtil.getInstance();
            request.setAttribute("ACCMANAGERS_LIST", accountUtil.getAccManagersForAccount(accId)); 
    		// Suggest and sub-account modes load CI properties without any account or CI context.
    		if(!"suggest".equals(subMode) && !subAccount){
	            request.setAttribute("ACCOUNT_DETAILS", accountUtil.getAccountDetailsForRequest(accId,true)); 
	            request.setAttribute("accountID",accId);
	            accountUtil.setCIInfoPropsInRequest(request,ciTypeId.toString(),accId.toString(),ciId);
    		}
    		else{
    			accountUtil.setCIInfoPropsInRequest(request,ciTypeId.toString(),null,null);
    		}
            updateInstanceAttributesInReq(request);
            boolean techAttachments = true;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
                techAttachments = false;
            }
            // Suggest mode ends here with the account details view.
            if(subMode.equals("suggest")){
            	return mapping.findForward("ViewOtherCIDetailsForAccount");
            }
        }
        // The account tab needs ViewAccounts and records the account as a recent item for the
        // logged-in user.
        if(fromAccTab!=null && fromAccTab.equals("true")){
        	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account"));
        	if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")){
	        	return mapping.findForward("AuthError");
	        }
        	MSPServiceDeskUtil.getInstance().updateRecentItemsList(accId, "Account", ServiceDeskUtil.getInstance().getLoggedInUserID(request));// No I18N
			if(subAccount){
				return mapping.findForward("ViewOtherCIDetailsForAccount");
			}
        	// Only a user permitted for the account gets relationship, map, site and region data;
        	// otherwise control falls through to the final return.
        	if (AccountUtil.getInstance().isUserPermittedForAccount(accId, null)) {
        		request.setAttribute("relationshipDetails", CMDBUtil.getInstance().getRelationshipDO(ciId, null));
        		CMDBXmlUtil.getInstance().setInitialMapData(request,ciId);
        		SiteUtil.getInstance().setFormReferSiteList(request);
        		ServiceDeskUtil.getInstance().getAsArrayList(ServiceDeskUtil.getInstance().getOrgRegion(),request,"regionArrayList");		
            	AccountUtil.getInstance().setAccAttrInRequest(request);
                return mapping.findForward("ViewOtherCIDetailsForAccount");
            }
    	}
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            // For an admin on the Admin tab with msp=true, requester and department targets are
            // rewritten to their msp forms; forwardTo=requester&task=department becomes
            // forwardTo=msprequester&task=mspdepartment.
            if ("Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) && "true".equals(request.getParameter("msp")) && af.getPath() != null) {
                String afPath = af.getPath();
                afPath = afPath.replaceAll("forwardTo=requester", "forwardTo=msprequester");
                afPath = afPath.replaceAll("task=requester", "task=msprequester");
                afPath = afPath.replaceAll("forwardTo=department", "forwardTo=mspdepartment");
                afPath = afPath.replaceAll("task=department", "task=mspdepartment");
                af.setPath(afPath);
            }
        }
        return af;
    }
    
    @Override
    protected ArrayList getForwardToParam(Long ciID) throws Exception{
    	String ciTypeName = CMDBUtil.getCITypeName(CMDBUtil.getInstance().getCITypeId(ciID));
    	if(CMDBUtil.getInstance().getEditedCIType("Account").equals(ciTypeName)){
    		ArrayList ar = new ArrayList();
    		if(AccountUtil.getInstance().isOrganizationAccount(ciID)){
    			ar.add("orgdetails");
    			ar.add("orgdetails");
    		}else{
    			ar.add("account");      		
        		ar.add("account");
    		}    		
    		return ar;
    	}else{
    		return super.getForwardToParam(ciID);
    	}
    }

    
    @Override
    protected String getManagerRoleString(HttpServletRequest request, String userId) throws Exception{
    	String managerRole = null;
        Integer mRole = ServiceDeskUtil.getInstance().getManagerRoleFor(new Long(userId));
        if(UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)){
        	managerRole = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.requesterDef.AccountRequests");
        }else{
        	managerRole = super.getManagerRoleString(request, userId);
        }
        return managerRole;
    }
    
    /**
     * Turns the InstanceAttributes rows into an ordered map from name to value, where a repeated
     * name keeps its last value; a missing or empty CIInstanceAttrDO still leaves an empty map in
     * the request.
     */
    private void updateInstanceAttributesInReq(HttpServletRequest request) throws Exception {
        DataObject ciInstanceAttrDO = (DataObject) request.getAttribute("CIInstanceAttrDO");
        LinkedHashMap instanceAttMap = new LinkedHashMap();
        if (ciInstanceAttrDO != null && !ciInstanceAttrDO.isEmpty()) {
            Iterator itr = ciInstanceAttrDO.getRows("InstanceAttributes");
            while (itr.hasNext()) {
                Row ciInstanceRow = (Row) itr.next();
                String labelName = (String) ciInstanceRow.get("ATTRIBUTENAME");
                String labelValue = (String) ciInstanceRow.get("ATTRIBUTEVALUE");
                instanceAttMap.put(labelName,labelValue);
            }
        }
        request.setAttribute("CIInstanceAttMap",instanceAttMap);
    }
}
