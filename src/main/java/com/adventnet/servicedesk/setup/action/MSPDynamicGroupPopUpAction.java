/*
 * Post-processes the parent's pop-up list. When the selected value is "6" and the parent left an
 * itemArrayList on the request, each entry's id is read as a site ID and its name becomes
 * "Account, Site" using the site's account. For a user holding both the SDAdmin and "Resources not
 * in any site" roles, the last entry is then removed. The parent's forward is returned unchanged.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.DynamicGroupPopUpForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPDynamicGroupPopUpAction extends DynamicGroupPopUpAction{

    public MSPDynamicGroupPopUpAction() throws Exception{super();}

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        DynamicGroupPopUpForm f = (DynamicGroupPopUpForm)form;
        // Taken before the parent runs, so the check below uses the value the form arrived with.
        String selVal = f.getSelVal();
        ActionForward af =  super.execute(mapping,form,request,response);

        if("6".equals(selVal.trim()) && request.getAttribute("itemArrayList")!=null){
            ArrayList arrList = (ArrayList)request.getAttribute("itemArrayList");
            int size = arrList.size();
            AccountUtil accUtil = AccountUtil.getInstance();
            for(int i=0;i<size;i++){
                CommonListForm clf = (CommonListForm)arrList.get(i);
                String siteId = clf.getId();
                String siteName = clf.getName();
                // For example, site "Main Office" under account "North" becomes "North, Main
                // Office". An id that is not a number makes new Long throw.
                String accountName = accUtil.getAccountName(accUtil.getAccountForSite(new Long(siteId)));
                clf.setName(accountName + ", " +siteName);
            }
            // Removes the entry at the last index, after it too has been renamed.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
                arrList.remove(size-1);
        }
        return af;
    }
}
