/*
 * Handles a technician's request to mark a work order billable or non-billable. execute checks the
 * user's role and access to the work order, then loads the work order's service plan type into the
 * form. Only when the form's add button is set and the method is POST does it run billingAction,
 * which reports its result in the operationRes request attribute. Without the add button it just
 * exposes the plan type for rendering.
 */
package com.adventnet.mspdesk.workorder.action;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MarkRequestForBillingAction {
	
	private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.MarkRequestForBillingAction");
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Parsing happens before any permission check, so a missing or non-numeric workOrderID
		// throws NumberFormatException out of execute.
		Long workOrderID = new Long(request.getParameter("workOrderID"));
		// Both the technician flag and the ModifyRequests role are required; otherwise the request
		// goes to AuthError without touching the form.
		if (HdServiceDeskUtil.getInstance().isTechnician() && HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
			if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(workOrderID)) {
				
				request.setAttribute("Auth-Error", true);
				request.setAttribute("ErrorMsg", HdServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.requests.updaterequest.autherror"));
				request.setAttribute("url", "/WOListView.do");
				
				return mapping.findForward("AuthError");
			}
			MarkRequestForBillingForm billingForm = (MarkRequestForBillingForm)form;
			billingForm.setWorkOrderID(workOrderID.toString());
			String planType = MSPBillingUtil.getInstance().getServicePlanDetails(workOrderID).getPlanType();
			billingForm.setPlanType(planType);
			// The add button value marks a submit; it is cleared after the update so the form no
			// longer reads as a submit.
			if (billingForm.getAddButton()!=null) {
				if(!("POST".equalsIgnoreCase(request.getMethod()))){
					return mapping.findForward("AuthError");
				}
				billingAction(billingForm, request);
				billingForm.setAddButton(null);
			}
			else {
				
			    request.setAttribute("planType", planType);
			}

			return mapping.findForward("success");
		} 
		return mapping.findForward("AuthError");
	}
	
	/**
	 * Never throws. Every failure, including a bad id, a null operation or a refused change, is
	 * caught, logged at INFO with the work order id (null if parsing failed) and reported as
	 * operationRes Failure.
	 */
	public void billingAction(MarkRequestForBillingForm billingForm,HttpServletRequest request) {
		Long woID=null;
		try{
			woID = new Long(billingForm.getWorkOrderID());
			// Under a Charge Per Incident plan, a request already billed or confirmed in a job
			// sheet cannot change; other plan types skip this check.
			if("Charge Per Incident".equals(billingForm.getPlanType())){
			    if(MSPBillingUtil.getInstance().isWorkOrderBilled(woID) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(woID)){
			        throw new Exception("This Request cannot be marked as Billable/NonBillable as it has been billed or confirmed by job sheet");
			    }
			}
			String operation = billingForm.getOperation();
			Long userId = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
			// Operation names compare without case; anything other than REQBILL or REQNONBILL is
			// rejected as a failure.
			if(operation.equalsIgnoreCase("REQBILL")){
				MSPBillingUtil.getInstance().billRequest(billingForm,userId);
			} else if(operation.equalsIgnoreCase("REQNONBILL")){
			    // When the user may not edit the billable flag of worklogs, the allWorklogs value
			    // is replaced by the global MarkPrevWorklogsNonBillable setting: on when true, off
			    // otherwise.
			    if(!MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField()){
			        if(HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("BusinessRule", "MarkPrevWorklogsNonBillable")){
			            billingForm.setAllWorklogs("on");
			        }else{
			            billingForm.setAllWorklogs("off");
			        }
			        
			    }
				MSPBillingUtil.getInstance().unbillRequest(billingForm,userId);
			} else {
				throw new Exception("unsupported operation");
			}
			request.setAttribute("operationRes","Success");
		} catch(Exception e){
			request.setAttribute("operationRes","Failure");
			logger.log(Level.INFO,"Exception while trying to Mark Request as Billable/NonBillable for WorkOrder "+woID,e);
		}
	}
}
