/*
 * Renders cells of the work order list view: the default renderer runs first, status values are
 * rewritten, the parent transformer renders next, and then requester and account columns get their
 * final VALUE. The status rewrite runs before the parent call so the parent reads the adjusted
 * ACTUAL_VALUE and TRIMMED_VALUE; the requester and account steps run after it so their VALUE is
 * the one left in the rendered attributes. Billing contract columns are also dropped from the view
 * when the user may not see associated contracts.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.logging.Logger;

public class MSPWorkOrderColumnTransformer extends WorkOrderColumnTransformer {
	private static Logger logger = Logger.getLogger(MSPWorkOrderColumnTransformer.class.getName());

	@Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        SDDefaultTransformer sdTransformer = new SDDefaultTransformer();
        sdTransformer.renderCell(tableContext);
        String propName=tableContext.getPropertyName();
		// When the context carries no property name, the column alias from the column
		// configuration is used, so both naming styles reach the checks below.
		if(propName == null) {
			propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
        if (propName != null && (propName.equals("Status") || propName.equals("STATUSNAME"))) {
            HashMap columnProperties = tableContext.getRenderedAttributes();
            // VALUE is taken out of the attributes; when ACTUAL_VALUE is set, the status is taken
            // from TRIMMED_VALUE instead, and that key is removed too.
            String statusName = (String)columnProperties.remove("VALUE");
            if (columnProperties.get("ACTUAL_VALUE") != null) {
                statusName = (String)columnProperties.remove("TRIMMED_VALUE");
            }
            // The spaced status name is stored as a single word, and the result is written to both
            // ACTUAL_VALUE and TRIMMED_VALUE.
            if ("On Hold".equals(statusName)) {
                statusName = "Onhold";
            }
            columnProperties.put("ACTUAL_VALUE", statusName);
            columnProperties.put("TRIMMED_VALUE", statusName);
        }
        super.renderCell(tableContext);
        if ("Requester".equals(propName) || "REQUESTER_NAME".equals(propName) || "OnBehalfOf".equals(propName) || "OBOUSER_NAME".equals(propName)) {
			// The user id is passed along with the already rendered name, and the returned markup
			// replaces VALUE.
			Long userId = (Long) tableContext.getAssociatedPropertyValue("USER_ID");
			String reqName = (String)tableContext.getRenderedAttributes().get("VALUE");
			reqName = MSPUserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName, userId);
			tableContext.getRenderedAttributes().put("VALUE",reqName);
		}
        if("AccountName".equals(propName)){//No I18n
        	// The cell shows "-" when no account id can be found in the thread or the row.
        	String accountName = "-";
        	HashMap columnProperties = tableContext.getRenderedAttributes();
        	Long accountId = MSPThreadLocal.getAccountId();
        	if(accountId == 0){ //accountId is zero when no account filter is set, so fetch it from tableContext
        		accountId = (Long) tableContext.getAssociatedPropertyValue("accountId"); //No I18n
        	}
        	if(accountId != null) {
            	accountName = AccountUtil.getInstance().getAccountName(accountId);
        	}
			// The account name is HTML-encoded before it becomes the cell VALUE.
			columnProperties.put("VALUE", XSSEncoder.getInstance().encodeHTML(accountName));
        }
    }	
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
		// Index 3 of the column configuration row holds the column name that is checked here.
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		// The contract name, billing status and active contract columns are hidden without
		// permission to view associated billing contracts; every other column is left to the
		// parent's check.
		if(("CONTRACTNAME".equals(propName) || "BILLINGSTATUSNAME".equals(propName) || "ISACTIVECONTRACT".equals(propName)) && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
			return false;
		}
		return super.checkIfColumnRendererable(tableContext);
	}
}
