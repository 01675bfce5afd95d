/*
 * Wraps the parent Active Directory setup action. It refuses to run when the ActiveDirectory
 * module is disabled, and otherwise lets the parent build the page first. It then rewrites the two
 * cscript command lines the parent left on the request, so the password argument shows a localized
 * label instead of its value. The parent's forward is returned unchanged.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPActiveDirectoryAction extends ActiveDirectoryAction {

    private static Logger logger = Logger.getLogger(MSPActiveDirectoryAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // With the module off, the parent never runs and no command attribute is touched.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory")) {
            return mapping.findForward("AuthError");
        }
        // Runs first because resetCommand and createCommand are read from the request only after
        // the parent returns.
        ActionForward aFwd = super.execute(mapping,form,request,response);
        String resetCommand = (String)request.getAttribute("resetCommand");
        String createCommand= (String)request.getAttribute("createCommand");
        // The label comes from the request's resource bundle, so the masked text follows the
        // user's locale.
        String passwordString = "/p &lt"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.newDomain.password")+"&gt /d";
        // Matches "/p ", then any characters other than '<', then " /d". replaceFirst changes only
        // the first match, so "/p abc /d" becomes "/p &lt" plus the localized label plus "&gt /d".
        String pattern = "/p ([^<]*) /d";
        // A null attribute, or one for another script, is left as the parent set it.
        if(resetCommand != null && resetCommand.startsWith("cscript SetComputerPass.vbs")){
            resetCommand = resetCommand.replaceFirst(pattern,passwordString);
            request.setAttribute("resetCommand",resetCommand);
        }
        if(createCommand != null && createCommand.startsWith("cscript NewComputerAccount.vbs")){
            createCommand = createCommand.replaceFirst(pattern,passwordString);
            request.setAttribute("createCommand",createCommand);
        }
        return aFwd;
    }

}
