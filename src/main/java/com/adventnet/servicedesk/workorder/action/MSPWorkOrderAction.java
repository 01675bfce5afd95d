/*
 * Extends the work order action with a job sheet print path and some helpers for the request page.
 * The parent action always runs first; when woMode is "jobSheetPrintWO" the result is replaced by
 * an HTML print preview of one or more requests, each built from a job sheet template. Before a
 * request is printed, the code checks that the user may print it, and requests still pending are
 * collected instead of printed. The private helpers fill the "siteArrayList" request attribute
 * from requester, account or template sites, set the contract details flag, and set the form's
 * account for requester users.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPWorkOrderAction extends WorkOrderAction{
private static Logger logger= Logger.getLogger(MSPWorkOrderAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		logger.log(Level.INFO,"Inside MSPWorkOrderAction");
		WorkOrderForm workOrderForm = (WorkOrderForm)form;
		String woMode = request.getParameter("woMode");
		String woIdStr = request.getParameter("woID");
		Long woId=null;
		// A woID that fails to parse is only logged and leaves woId null, so the print path below
		// falls back to woIDJS or the form's id.
		if(woIdStr!=null){
    			try{
    				woId = new Long(woIdStr);
    			}catch(Exception ex){
    				ex.printStackTrace();
		    }
		}
		else{
		   woIdStr = workOrderForm.getWorkOrderID();
		}
		// The parent action runs for every mode, including print mode, and its forward is returned
		// unless the print path takes over.
		ActionForward af = super.execute(mapping,form,request,response);
		if (woMode!=null && woMode.equals("jobSheetPrintWO")){
			String descr = "";
			String descrTemp = "";
			String notClosedReq = "";
			String jobSheetId = request.getParameter("jId");
			Long jobsheetIdL = null;
			// A missing jId, an empty one or the literal text "null" all select the default job
			// sheet.
			if (jobSheetId != null && !jobSheetId.equals("null") && !jobSheetId.equals("")) {
				jobsheetIdL = Long.parseLong(jobSheetId);
		    } else {
		    	jobsheetIdL = JobSheetUtil.getInstance().getDefaultJobSheetId();
		    }
			// The template is fetched once and a fresh copy is appended for each printable
			// request.
			descrTemp=JobSheetUtil.getInstance().getJobSheetDescription(jobsheetIdL); 
			String [] woIds=new String[1];
			// woId is null when woID is absent or fails to parse; then woIDJS supplies a
			// comma-separated list, e.g. "12,15" prints two requests, or else the form's request id.
			if(woId == null){
				String woIdStrJS = request.getParameter("woIDJS");
				woIds = (woIdStrJS != null ? woIdStrJS : woIdStr).split(",");
			}else{
				woIds[0]=woId+"";
			}
			// Each id is parsed with the Long constructor, so a non-numeric entry throws
			// NumberFormatException; "12, 15" fails on " 15".
			for (int i = 0;i<woIds.length; i++ ){
				woId = new Long(woIds[i]);
				DataObject dobj = DataAccessUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery("Request", woId));
				dobj.getRow("WorkOrderAccountMapping");
				// The site comes from the WorkOrder row matching woId, while queue, owner and
				// status are read with no criteria.
				Long siteID = (Long)dobj.getValue("WorkOrder","SITEID",new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
				Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woId);
				MSPBillingUtil.getInstance().getContractId(woId);
				Long queueID = (Long)dobj.getValue("QueueDefinition","QUEUEID",(Criteria)null);
				Long techID = (Long)dobj.getValue("WorkOrderStates","OWNERID",(Criteria)null);
				Long statusID = (Long)dobj.getValue("WorkOrderStates","STATUSID",(Criteria)null);
				Boolean isUserPermitted = JobSheetUtil.getInstance().isUserPermittedForJobSheetPrintWO(siteID, accountID, queueID, techID);
				// One request the user may not print redirects the whole response to AuthError and
				// returns null, so no preview is produced even for ids already handled.
				if(!isUserPermitted){
					response.sendRedirect("/jsp/AuthError.jsp");  
					return null;
				}
				// Pending requests are skipped unless the global config jobsheet/allow_anystatus
				// is true; each skipped id is added with a trailing space, e.g. "12 15 ".
				if( (HdServiceDeskUtil.getInstance().getIsPending(statusID)) && (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("jobsheet", "allow_anystatus"))) {
					notClosedReq+=woId+ " ";
				} else {
					// The page break depends on the loop index, not on how many requests were
					// printed: for "12,15" with 12 pending, descr is still empty at i=1 and then
					// starts with the page-break paragraph.
					if (i>0){
						descr +="<p style='page-break-before: always;'>"+ descrTemp;
					}else {
						descr = descrTemp;
					}
					// Variable replacement runs over the whole accumulated text, not only over the
					// newly appended template copy.
					descr = JobSheetUtil.getInstance().replaceVariablesForJobSheet(descr, dobj, woId, jobsheetIdL, request);
				}
			}
			// notClosedReq stays empty when every request was printed.
			request.setAttribute("notClosedReq",notClosedReq);
			request.setAttribute("PrintPreview", descr);
			return mapping.findForward("printPreviewPage");
		}
		return af;
	}

	/**
	 * When sites are enabled, gives a requester their own site as the only choice; a null site or
	 * -1 becomes key 0 with the localized organization default label, and a site id with no name
	 * adds nothing.
	 */
	private void setSitesListForRequester(HttpServletRequest request,Long userId)throws Exception
	{
		if(!HdServiceDeskUtil.getInstance().isSiteEnabled())
		{
			return;
		}
		Long site = HdServiceDeskUtil.getInstance().getRequesterSite(userId);
		Map sites = new Hashtable(1);
		if(site==null || site.equals(new Long("-1")))
		{
			ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			sites.put(new Long(0),bundle.getString("sdp.admin.org.technician.organizationdefault"));//site not associated
		}
		else
		{
			String siteName=(String)HdServiceDeskUtil.getInstance().getAllSite().get(site);
			if(siteName!=null)
			{
				sites.put(site,siteName);
			}
		}
		
		HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList",Long.valueOf(0));
	}
	/**
	 * A null account lists the sites of account 0, with the extra flag true. The work order's
	 * current site is added if it is missing, so its existing value stays selectable.
	 */
	private void setSitesListInRequest(HttpServletRequest request,Long woAccountId,Long woId)throws Exception
	{
		if(!HdServiceDeskUtil.getInstance().isSiteEnabled())
		{
			return;
		}
		Map sitesList = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if(woAccountId==null){
			sitesList = AccountUtil.getInstance().getSitesForAccount(Long.valueOf(0),userId,true);
		}else{
			sitesList = AccountUtil.getInstance().getSitesForAccount(woAccountId,userId);
		}
		Long woSiteID = MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		if(woSiteID!=null && !sitesList.containsKey(woSiteID)){
			String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
			sitesList.put(woSiteID, siteName);
		}
		HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList",Long.valueOf(0));
	}
	/**
	 * The attribute is set only when the config value is true; otherwise it is left absent.
	 */
	private void setShowContractDetailsInRequest(HttpServletRequest request)throws Exception {
		boolean showContractDetails = MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("AccountContractDetails", "SHOW_CONTRACT_DETAILS_IN_REQUEST");
		if(showContractDetails){
			request.setAttribute("showContractDetails","true");
		}
	}
	/**
	 * Lists the sites of the accounts that are both linked to the template and held by the user.
	 */
	private void setSitesListForTemplate(HttpServletRequest request,Long userId,Long woId, Long tempId)throws Exception
	{
		if(!HdServiceDeskUtil.getInstance().isSiteEnabled())
		{
			return;
		}
		Map sitesList = new Hashtable();
		ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
		ArrayList<Long> templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(tempId);
		// retainAll changes the list returned for the template in place. A null template list
		// means all of the user's accounts, and an empty result leaves the map empty apart from
		// the work order's own site.
		if(templateAccounts!=null){
			templateAccounts.retainAll(userAccounts);
		}else{
			templateAccounts=userAccounts;
		}
		if(templateAccounts!=null){
			int listSize = templateAccounts.size();
			if(listSize>0){
				Long[] templateAccountsArray = templateAccounts.toArray(new Long[listSize]);
				sitesList = AccountUtil.getInstance().getSitesForAccounts(templateAccountsArray,userId,true);
			}
		}
		Long woSiteID = MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		if(woSiteID!=null && !sitesList.containsKey(woSiteID)){
			String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
			sitesList.put(woSiteID, siteName);
		}
		HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList",Long.valueOf(0));
	}
	private void setAccountForRequester(WorkOrderForm form)throws Exception{
		Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
		// Only requesters who are not of the sales rep user type are affected. A requester with no
		// account gets account id 0, and the account name is left unchanged.
		if(UserAdminUtil.getInstance().isRequester(currentUserId) && !ServiceDeskUtil.getInstance().isSalesRepSDUserType()){
			Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(currentUserId);
			if(requesterAccount!=null){
				form.setAccountID(requesterAccount);
				form.setAccountName(AccountUtil.getInstance().getAccountName(requesterAccount));
			}else{
				form.setAccountID(Long.valueOf(0));
			}
		}
		return;
	}
}
