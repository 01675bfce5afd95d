/*
 * After the parent import action runs, puts either site details or a CSV-account flag on the
 * request for the page, but only when the form has a step.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.cmdb.action.ImportCIAction;
import com.adventnet.servicedesk.setup.form.MSPImportUserForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPImportUserAction extends ImportCIAction{

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward forward = super.execute(mapping, form, request, response);
        MSPImportUserForm iuf = (MSPImportUserForm)form;
        String step = iuf.getStep();
        
        // With no step, the parent's forward is returned and no attributes are added.
        if(step != null){
            // With accounts in the CSV no site is looked up, so the site ID may be missing.
            String siteName = iuf.getAccountInCsv() ? null : ServiceDeskUtil.getInstance().getSiteName(new Long(iuf.getSiteId()));
            Boolean accountInCsv = iuf.getAccountInCsv();
            
            // A single-site import gets the site's name as officeName plus its ID. An import with
            // accounts in the CSV gets only accountInCsv set to "true".
            if (!accountInCsv){
                request.setAttribute("officeName", siteName);  
                request.setAttribute("siteId", iuf.getSiteId());
            }
            else{
                request.setAttribute("accountInCsv", "true");
            }
        }
        return forward;
    }
}
