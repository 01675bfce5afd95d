/*
 * Stops cancel requests that are not POSTs with the "AuthError" forward. A POST cancel for the two
 * account-contract types or the usage-limit type goes back to the account contract page. Every
 * other request goes to the parent action.
 */
package com.adventnet.servicedesk.setup.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPNotificationDefAction extends NotificationDefAction {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String mode = request.getParameter("mode");
        String notifType = request.getParameter("notifType");
       
        if("cancel".equals(mode)){
            if(!"POST".equals(request.getMethod())){
                return mapping.findForward("AuthError");
            }
            // This check is only reached for POST cancels; a cancel of any other type falls
            // through to the parent.
            if("Acc_Cont_Pre_Notify".equals(notifType) || "Acc_Cont_Post_Notify".equals(notifType) || "Usage_Limit_Notify".equals(notifType)){
                return mapping.findForward("accountContractPage");
            }
        }
        return super.execute(mapping,form,request,response);
    }
}
