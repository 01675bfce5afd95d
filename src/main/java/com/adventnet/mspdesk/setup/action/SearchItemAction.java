/*
 * Intercepts item searches whose criteria is "Workstation Name" and puts the matching workstation
 * entries into the request, handing every other search type to the parent action. Rule screens
 * list the workstations of the site named by the siteID parameter; other screens list all
 * workstations.
 */
package com.adventnet.mspdesk.setup.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SearchItemAction extends com.adventnet.servicedesk.setup.action.SearchItemAction 
{
	private static Logger logger = Logger.getLogger(SearchItemAction.class.getName());
	
	public SearchItemAction() throws Exception {
		super();
	}
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
    	logger.log(Level.INFO, "Inside SearchItemAction ......... ");
    	SearchItemForm f = (SearchItemForm)form;
    	String searchType = f.getCriteria();
    	String strSiteID = request.getParameter("siteID");
    	Long siteID = null;
		// A missing siteID or the literal string "null" leaves siteID null, which is then passed
		// as is to the site lookup.
		if(strSiteID != null && !"null".equalsIgnoreCase(strSiteID)){
			siteID = new Long(strSiteID);
		}
		try{
			Hashtable hash = null;
			boolean handled = false;
			if(searchType.equals("Workstation Name")){
				handled = true;
				String from = request.getParameter("from");
				if("rule".equalsIgnoreCase(from)){	
					hash = AssetUtil.getInstance().getWorkstationForSite(siteID);
				}else{
					hash = AssetUtil.getInstance().getAllWorkstation((Long)null);
				}
			}
			
			// Only search types this class does not handle reach the parent, which then picks the
			// forward itself.
			if(!handled) {
				return super.execute(mapping,form,request,response);
			}
			// An empty result adds nothing under itemArrayList.
			if(!hash.isEmpty()){
				ServiceDeskUtil.getAsArrayList(hash,request,"itemArrayList");
			}
		}
		catch(Exception e){
			// Failures are logged, and the action still forwards to success, so the page renders
			// without the item list.
			String message = "Error occured while trying to get "+searchType+"list."; 
			logger.log(Level.SEVERE, message, e);
		}
		return mapping.findForward("success");
	}
}
