/*
 * Handles the add-CI form for account-aware deployments by running the inherited add-CI flow first
 * and then adjusting its result. When a form is being shown for a CI type whose OTHERMAPTO is
 * "Account", execute swaps the inherited forward for the admin CI form with account parameters.
 * updateAdditionalAttributes extends the inherited attribute setup by filling the site pick-list
 * with sites from every account, scoped to the logged-in user.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPAddCIAction extends AddCIAction {

	private Logger logger = Logger.getLogger(MSPAddCIAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO, "Inside MSPAddCIAction");

        // The inherited flow runs before any override, so its request side effects always happen
        // even when the forward is replaced below.
        ActionForward af = super.execute(mapping, form, request, response);
        AddCIForm ciForm = (AddCIForm) form;
        String ciTypeID = request.getParameter("ciTypeID");
        String mode = request.getParameter("mode");
        // The ciTypeID request parameter wins; the form's value is only a fallback, and it must be
        // numeric when mode is showForm because new Long rejects anything else.
        if(ciTypeID == null) {
            ciTypeID = ciForm.getCiTypeId();
        }

        if(mode != null && mode.equals("showForm")){
            String othermapto = (String) DBUtilities.getInstance().getResultObject(
                    "CIType",  new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeID), QueryConstants.EQUAL), "OTHERMAPTO");
            // Only CI types whose OTHERMAPTO column reads exactly "Account" are redirected; for
            // other types, and for other modes, the inherited forward is returned unchanged.
            if("Account".equals(othermapto)){
                af = mapping.findForward("showAdminCIForms");
                String path = af.getPath();
                // The query string is appended with '?', so the showAdminCIForms path must carry
                // no query of its own; for type 5 the tail is
                // ?ciTypeId=5&forwardTo=account&showForm=true.
                path    += "?ciTypeId="+ciTypeID+"&forwardTo=account&showForm=true";
                af = new ActionForward(path);
            }
        }

        return af;
	}
	
	protected void updateAdditionalAttributes(HttpServletRequest request, Vector ciInfo, boolean addSite, String othermapto ) throws Exception{
		super.updateAdditionalAttributes(request, ciInfo, addSite, othermapto);
		// Requires ciInfo to be non-empty and its first entry to hold the pick-list Map at index
		// 6; the site list is stored under the localized site label, replacing any list the
		// superclass put there.
		if(addSite){
			SDResourceBundle bnd = new SDResourceBundle(request);
			Vector ciInfoProp = (Vector)ciInfo.get(0);
			Map pickListValues = (Map)ciInfoProp.get(6);
			pickListValues.put(bnd.getString("sdp.requests.common.site"), AccountUtil.getInstance().getSitesForAllAccounts(ServiceDeskUtil.getInstance().getLoggedInUserID(request),true));
		}
	}
}
