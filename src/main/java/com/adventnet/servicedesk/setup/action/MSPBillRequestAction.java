/*
 * Marks work orders as billed or unbilled on POST requests, in bulk from the list view or one at a
 * time from the request view. Both paths go through billRequest, which pairs the billing flag with
 * a WOJobSheetConfirmation row: billing adds the row and unbilling deletes it. The bulk path acts
 * only on orders allowed by the global MarkAsBilledAndPaid setting or by a contract, and returns
 * no forward. The single path redirects back to the work order's view page.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPBillRequestAction {
    private Logger logger = Logger.getLogger(MSPBillRequestAction.class.getName());


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Any other HTTP method gets the AuthError forward before a parameter is read or a row is
        // changed.
        if (!"POST".equals(request.getMethod()))
        {
            return mapping.findForward("AuthError");
        }

        request.getParameter("isFromJobSheet");
        String isFromListView = request.getParameter("fromListView");

        String bulkOperation = request.getParameter("billAction");         //billAction 1 - unbill , 2- bill
        boolean isMarkAsBilledAndPaid = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Worklog", "MarkAsBilledAndPaid");

        Boolean isRequestInContract=false;

        if("true".equals(isFromListView)){
            String workOrderIDS = request.getParameter("workOrderIDS");
            // IDs are separated by commas with no spaces; "12,15" handles 12 and then 15. A token
            // that is not a number makes new Long throw, and IDs earlier in the list stay
            // processed.
            String[] woIds = workOrderIDS.split(",");

            for (int i = 0; i < woIds.length; i++) {
                Long woId =  new Long(woIds[i]);
                isRequestInContract = MSPBillingUtil.getInstance().isRequestInContract(woId);

                // A bulk billAction other than "1" or "2" changes nothing. Orders covered neither
                // by the setting nor by a contract are skipped.
                if (isMarkAsBilledAndPaid || isRequestInContract) {
                    if ("1".equals(bulkOperation)) {
                        billRequest(woId,"UNBILL");
                    } else if ("2".equals(bulkOperation)) {
                        billRequest(woId,"BILL");
                    }
                }
            }
            return null;
        }

        Long woId =  Long.valueOf(request.getParameter("workOrderID"));
        String mode= request.getParameter("operation");

        // No setting or contract check applies on this path; mode "BILL" bills, and any other
        // value, null included, unbills.
        billRequest(woId,mode);

        String path = "/WorkOrder.do?woMode=viewWO&woID="+woId;
        // The true flag makes this forward a redirect to the work order's view page.
        return new ActionForward(path,true);
    }

    public void billRequest(Long woId,String mode) throws Exception{
        if("BILL".equals(mode)){
            MSPBillingUtil.getInstance().markRequestAsBilled(woId);
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            Row jobsheetToWOrow = new Row("WOJobSheetConfirmation");
            jobsheetToWOrow.set("WORKORDERID", woId);
            dobj.addRow(jobsheetToWOrow);
            try {
                ResourcesUtil.getInstance().add(dobj);
            }catch(Exception e){
                // Only a clash on the WOJobSheetConfirmation primary key is swallowed, so billing
                // an order that already has its row still succeeds. Any other failure propagates
                // after the order has already been marked billed.
                if(e.getMessage().toLowerCase().indexOf("wojobsheetconfirmation_pk") == -1){
                    throw e;
                }else{
                    logger.log(Level.FINE,"Entry for workorder {0} already exists in WOJobSheetConfirmation table",woId);
                    logger.log(Level.FINE, "Exception adding entry in WOJobSheetConfirmation:", e);
                }
            }
        }
        else {
            MSPBillingUtil.getInstance().markRequestAsUnBilled(woId);
            // Deletes every confirmation row for this work order ID.
            Criteria crit = new Criteria(new Column("WOJobSheetConfirmation", "WORKORDERID"), woId, QueryConstants.EQUAL);
            DataAccessUtil.getInstance().delete(crit);
        }
    }
}
