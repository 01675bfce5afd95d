/*
 * Extends the CI history details action for managed-service setups. execute runs the parent action
 * first. Then, for an SDAdmin or SDSiteAdmin on the Admin tab whose request has msp=true, it
 * rewrites the returned forward path so requester and department targets become their MSP
 * variants. getForwardToParam handles only CIs whose type name equals the edited "Account" type,
 * and defers to the parent for every other type.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action class for Viewing details of CI History.
 *
 */
public class MSPViewCIHistoryDetailsAction extends ViewCIHistoryDetailsAction {

    public ActionForward execute(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        ActionForward af = super.execute(mapping, actionform, request, response);

        if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
            String msp = request.getParameter("msp");
            if ("true".equals(msp)) {
                String afPath = af.getPath();
                // replaceAll takes a regular expression, but these patterns have no special
                // characters, so they match literally. For example, "task=requester" becomes
                // "task=msprequester".
                afPath = afPath.replaceAll("forwardTo=requester", "forwardTo=msprequester");
                afPath = afPath.replaceAll("task=requester", "task=msprequester");
                afPath = afPath.replaceAll("forwardTo=department", "forwardTo=mspdepartment");
                afPath = afPath.replaceAll("task=department", "task=mspdepartment");
                af.setPath(afPath);
            }
        }
        return af;
    }

    protected ArrayList getForwardToParam(Long ciID) throws Exception{
        String ciType = CMDBUtil.getCITypeName(CMDBUtil.getInstance().getCITypeId(ciID));
        //Support for Customers type CI in MSP 
        if(CMDBUtil.getInstance().getEditedCIType("Account").equals(ciType)){
            ArrayList ar = new ArrayList();
            // Both list entries get the same name: orgdetails for organization accounts and
            // account for all others.
            if(AccountUtil.getInstance().isOrganizationAccount(ciID)){
            	ar.add("orgdetails");
            	ar.add("orgdetails");
            }else{
            	ar.add("account");
            	ar.add("account");
            }
            return ar;
        }
        return super.getForwardToParam(ciID);
    }
    

}
