/*
 * Adds managed-service-provider history handling on top of the request history utility: billing,
 * contract, job sheet, meeting and worklog cost-item operations. It decides who may see these
 * entries, how they are labelled and which field names they use. It also rewrites billing diffs
 * into a single status line and turns JSON reason records into readable notification messages.
 * Operations it does not recognise, and columns it does not map, go to the parent class.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestHistoryUtils extends RequestHistoryUtils {

    private static Logger logger = Logger.getLogger(MSPRequestHistoryUtils.class.getName());
    private static MSPRequestHistoryUtils mspRequestUtil = null;
    
    /**
     * Synchronized lazy singleton: the first caller creates the instance and later callers share
     * it.
     */
    public static synchronized MSPRequestHistoryUtils getInstance() {
        if(mspRequestUtil == null) {
            mspRequestUtil = new MSPRequestHistoryUtils();
        }
        return mspRequestUtil;
    }
    
    @Override
    public boolean isTechnician(SDResourceBundle bnd,Row row) throws Exception{
    	String operation = (String) row.get("OPERATION");
    	if("BillRuleHistory".equals(operation)){
    		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
    			return true;
    		}
    	} else if("REQNONBILL".equals(operation) || "REQBILL".equals(operation) || "ZOOM_MEETING".equals(operation) || "ZOHO_MEETING".equals(operation) || "worklog_additional_cost_items_add".equals(operation) || "worklog_additional_cost_items_edit".equals(operation) || "worklog_additional_cost_items_delete".equals(operation)) {
    		String sdUserType = ServiceDeskUtil.getInstance().getUserType();
    		if(sdUserType.equals("Technician")){
    			return true;
    		}
    	} else if("Contract Associated".equals(operation)){
    		if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
        			return true;
        	}
    	} else{
    		return super.isTechnician(bnd,row);
    	}
    	return false;
    }
    
    @Override
    public String getOperationName(Row row) throws Exception{
    	// Labels come from a bundle built for the current user's id, not from a bundle passed in
    	// by the caller.
    	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String operation = (String) row.get("OPERATION");
    	String dispOpn = "";
    	// Each recognised operation picks a resource key, and the key is resolved once at the end.
    	// "REQBILL" and "REQNONBILL" share the bill-status label.
    	if("BillRuleHistory".equals(operation)){
    		dispOpn = "msp.billrulesp.contract.details";
    	} else if("REQBILL".equals(operation) || "REQNONBILL".equals(operation)){
    	    dispOpn = "msp.bill.status";
    	} else if("JOBSHEET".equals(operation)){
    	    dispOpn = "sdp.msp.jobsheet.mail.sent";
    	} else if("Contract Associated".equals(operation)){
    		dispOpn = "msp.contract.association";
    	} else if("Contract Disassociated".equals(operation)){
    		dispOpn = "msp.contract.disassociation";
        } else if("ZOOM_MEETING".equals(operation)){
            dispOpn = "sdp.msp.zoom.meeting.created";
        } else if(operation.equals("ZOHO_MEETING")){
            dispOpn = "sdp.msp.zoho.meeting.created";
        }else if(operation.equals("worklog_additional_cost_items_add")) {
            dispOpn = "sdp.msp.worklog.addCost.added";
        }else if(operation.equals("worklog_additional_cost_items_delete")) {
            dispOpn = "sdp.msp.worklog.addCost.deleted";
        }else if(operation.equals("worklog_additional_cost_items_edit")) {
            dispOpn = "sdp.msp.worklog.addCost.updated";
        } else {
    		return super.getOperationName(row);
    	}
    	return bnd.getString(dispOpn);
    } 
    
    @Override
    public String getClassName(Row row) throws Exception {
    	String operationName = row.get("OPERATION").toString();
    	// Both meeting operations share one fixed style class, and every other operation uses the
    	// parent's class.
    	if ("ZOOM_MEETING".equals(operationName) || "ZOHO_MEETING".equals(operationName)) {
    		return "cspr monitor2 icon-sm";  
    	} 
    	return super.getClassName(row);
    }
    
    /**
     * The checks run in order and the first failure returns false. Contract columns need the
     * contract view permission, and charge columns need total-cost view rights. Every column must
     * also pass the worklog billing-field check, and "InternalReference" is always hidden even
     * when all checks pass.
     */
    public Boolean checkMSPBillingFieldsViewPermission(String operation, String columnName) throws Exception{
    	if(("CONTRACTID".equalsIgnoreCase(columnName) || "Contract Associated".equalsIgnoreCase(columnName)) && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
    		return false;
    	}
    	
    	if(("Total_charge".equals(columnName) || "Tech_charge".equals(columnName)) && !MSPBillingUtil.getInstance().isAllowedToViewTotalCost()){
        	return false;
        }
        
        if(!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operation, columnName)){
        	return false;
        }
        
        if("InternalReference".equalsIgnoreCase(columnName)){
        	return false;
        }
        
        return true;
    }
   
    @Override
    public JSONObject createHistoryObject(Row row,JSONArray diffArray, SDResourceBundle bnd)
    throws Exception{
    	// Consume-allowance rows return null instead of a history object, before the parent builds
    	// anything.
    	String operation = row.get("OPERATION").toString();
        /*
        	* Bypass Consume Allowance History.
         	*/
        if ("ConsumeAllowance".equals(operation)) {
        	return null;
        }
    	JSONObject historyObject = super.createHistoryObject(row, diffArray, bnd);
        // Uses the visibility rule of isTechnician above, not the parent's rule.
        boolean isTech = isTechnician(bnd,row);
        if (isTech && ("BillRuleHistory".equals(operation) || "REQBILL".equals(operation) || "REQNONBILL".equals(operation))) { 
            // Only the first diff entry is used, so the parent must have produced at least one;
            // org.json throws on an empty array.
            JSONObject diffObject = (JSONObject) diffArray.get(0);
            diffObject.remove("field");
            diffObject.remove("filter_entity");
            diffObject.put("filter_entity", bnd.getString("sdp.admin.leftpanel.billing"));
            if("BillRuleHistory".equals(operation)){
        		    diffObject.put("field", bnd.getString("sdp.msp.billreport.details"));
            }
            // For billable status changes the previous current value is dropped and replaced with
            // a fixed "marked billable" or "marked non-billable" label.
            if("REQBILL".equals(operation) || "REQNONBILL".equals(operation)){
                diffObject.put("field",bnd.getString("sdp.tasks.Status"));
                diffObject.remove("current_value");
            }
            if("REQBILL".equals(operation)){
                diffObject.put("current_value",bnd.getString("sdp.msp.markedbillable"));
            }
            if("REQNONBILL".equals(operation)){
                diffObject.put("current_value",bnd.getString("sdp.msp.markednonbillable"));
            }
            // The diff is replaced by a one-element array, so any other diff entries for this row
            // are dropped.
            JSONArray mspArray = new JSONArray();
            mspArray.put(diffObject);
            historyObject.remove("diff");
            historyObject.put("diff",mspArray);
        }
	
        return historyObject;
    }
	
	@Override
    protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, SDRequestWrapper request, Set templateFieldSet, DataObject udfDO, Row woRow)
    throws Exception
    {

        String operation = (String) historyRow.get("OPERATION");
    	// Job sheet rows get an empty diff, so the history shows only the operation label.
    	if("JOBSHEET".equals(operation)){
    		return new JSONArray();
    	}
        return super.getHistoryDiff(itr1, historyRow, bnd, request, templateFieldSet, udfDO, woRow);
    }
	
    @Override
    public String getFieldName(SDResourceBundle bundle, String columnName, Long serviceTemplateId)
        throws Exception
    {
	  // A null column name returns null without calling the parent.
	  if(columnName == null){
        return null;
      }
	  String resultStr = null;
    	// MSP-specific columns map to their own labels, and a non-null label ends the lookup
    	// before the parent is asked.
    	if(columnName.equals("CONTRACTID")){
	    	resultStr = bundle.getString("msp.contract.name");
	    }else if(columnName.equals("ACCOUNTID")){
	    	resultStr = bundle.getString("msp.admin.request.account.name");
	    }else if(columnName.equals("ISBILLABLE")){
	    	resultStr = bundle.getString("sdp.msp.billable");
	    }else if(columnName.equals("ZOOM_MEETING_ID")){
            resultStr = bundle.getString("sdp.msp.zoom.meeting.id");
        }else if(columnName.equals("ZOHO_MEETING_ID")){
            resultStr = bundle.getString("sdp.msp.zoho.meeting.id");
        }else if(columnName.equals("ZOHO_MEETING_ERROR")){
            resultStr = bundle.getString("sdp.msp.zoho.meeting.error");
        }else if(columnName.equals("Billingstatus")){
            resultStr = bundle.getString("msp.billing.status");
        }else if(columnName.equals("Billedthrough")){
            resultStr = bundle.getString("msp.worklog.billed.through");
        }else if(columnName.equals("Billpaid")){
        	resultStr = bundle.getString("msp.worklog.paid.status");
        }

    	if(resultStr != null){
    		return resultStr;
    	}
    	return super.getFieldName(bundle, columnName,serviceTemplateId);
    }
    
    @Override
    protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception {
    
    	JSONObject mspDiffObject = new JSONObject();
        // A missing column name becomes the text "null", so the equals checks below cannot fail on
        // null.
        String columnName = row.get("COLUMNNAME") != null ? (String) row.get("COLUMNNAME") : "null" ;
        String fieldName = columnName;
        String curr_value = null;
    
        if (columnName.equals("FROM_ADDRESS_REASON")) {
			// Requesters get an empty diff object for this column, not the parent's diff.
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				return new JSONObject();
			}
            // The stored current value is JSON text, which replaceChar adjusts before it is
            // parsed. The reason code then picks a message, with account_name and, for the
            // support-mail codes, user_id filled in as arguments.
            String jsonString = SDPAPIJSONUtil.getInstance().replaceChar(row.get("CURRENT_VALUE").toString());
            JSONObject tableCurrent_value = new JSONObject(jsonString);
            
            String fromAddressReason = tableCurrent_value.getString("from_address_reason");
            // The field is labelled with the comments label in both reason branches.
            fieldName = bnd.getString("sdp.request.resolution.comments");
           
            if (fromAddressReason.equals("ACC_OGMS_MAIL")) {
                curr_value = bnd.getString("msp.request.notification.history.AccOGMSmail", new Object[]{tableCurrent_value.getString("account_name")});
            }else if (fromAddressReason.equals("USER_ACC_SUPPORT_MAIL")) {
                curr_value = bnd.getString("msp.request.notification.history.UserAccSupportMail", new Object[]{tableCurrent_value.getString("account_name"), tableCurrent_value.getLong("user_id")});
            }else if (fromAddressReason.equals("TO_OR_CC_USER_ACC_SUPPORT_MAIL")) {
                curr_value = bnd.getString("msp.request.notification.history.ToCcUserAccSupportMail", new Object[]{tableCurrent_value.getString("account_name"), tableCurrent_value.getLong("user_id")});
            }else if (fromAddressReason.equals("MSP_ACCOUNT")) {
                curr_value = bnd.getString("msp.request.notification.history.MspAccount", new Object[]{tableCurrent_value.getString("account_name")});
            }else if (fromAddressReason.equals("OGMS_MAIL_1")) {
                curr_value = bnd.getString("msp.request.notification.history.OGMSmail_1", new Object[]{tableCurrent_value.getString("account_name")});
            }else if (fromAddressReason.equals("OGMS_MAIL_2")) {
                curr_value = bnd.getString("msp.request.notification.history.OGMSmail_2");
            }
        
        }else if (columnName.equals("REQUEST_ACCOUNT_REASON")) {
            String jsonString = SDPAPIJSONUtil.getInstance().replaceChar(row.get("CURRENT_VALUE").toString());
            JSONObject tableCurrent_value = new JSONObject(jsonString);
            
            String requestAccountReason = tableCurrent_value.getString("request_account_reason");
            fieldName = bnd.getString("sdp.request.resolution.comments");

            // For example, {"request_account_reason":"QUEUE_MAIL"} produces the accReason3
            // message. An unknown code leaves curr_value null, so the row falls through to the
            // parent's diff.
            if (requestAccountReason.equals("TOADDRESS")) {
                curr_value = bnd.getString("msp.request.notification.history.accReason1");
            }else if (requestAccountReason.equals("FROMADDRESS")) {
                curr_value = bnd.getString("msp.request.notification.history.accReason2");
            }else if (requestAccountReason.equals("QUEUE_MAIL")) {
                curr_value = bnd.getString("msp.request.notification.history.accReason3");
            }else if (requestAccountReason.equals("SITEBASED")) {
                curr_value = bnd.getString("msp.request.notification.history.accReason4");
            }
        }
        
        if (curr_value != null) {
            // The translated label, not the original column name, is passed to getFieldName. It
            // matches none of the MSP columns, so it resolves through the parent's lookup.
            mspDiffObject.put("field", getFieldName(bnd, fieldName,null));
            mspDiffObject.put("current_value", curr_value);
            return mspDiffObject;
        }
        
        return super.createDiffObject(bnd,row,historyRow);
    }
    
}
