/*
 * Adapts the CMDB list view so that Account CIs are treated as accounts. Before the inherited list
 * view runs, execute publishes two request attributes: whether the user may see default
 * technicians, and a delimited list of view names. handleDelete steps in only for the Account CI
 * type: it removes each selected account's dependencies and CI row and logs each removal. Other CI
 * types are passed to the inherited delete.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.CMDBListViewForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MSPCMDBListViewAction extends CMDBListViewAction
{
	private Logger logger = Logger.getLogger(MSPCMDBListViewAction.class.getName());
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The role check is stored as the string "true" or "false", not as a Boolean.
		request.setAttribute("CanViewDefaultTechs", ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite") + "");
		// The account-related view names are followed by RequesterView with no delimiter after it;
		// with views A and B the attribute reads #--#A#--#B#--#RequesterView.
		String checkAccountViews = getAllAssetCIsView();
		checkAccountViews += "RequesterView";
		request.setAttribute("checkAccountViews", checkAccountViews);
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Builds one string from the VIEWNAME of each CIType row selected by comparing MAPTO against
	 * null with NOT_EQUAL. Every name is wrapped in #--# markers, so a view can be matched by its
	 * marked form; with no rows the result is just #--#.
	 */
	private String getAllAssetCIsView() throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
		Criteria criteria = new Criteria(Column.getColumn("CIType", "MAPTO"), null, QueryConstants.NOT_EQUAL);
		sqImpl.setCriteria(criteria);

		sqImpl.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("CIType", "VIEWNAME"));
		DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);

		String list = "#--#";
		if (!componentDO.isEmpty())
		{
			Row row = null;
			for (Iterator it = componentDO.getRows("CIType"); it.hasNext();)
			{
				row = (Row) it.next();
				list += row.get("VIEWNAME") + "#--#";
			}
		}
		return list;
	}
	
	protected void handleDelete(CMDBListViewForm form, HttpServletRequest request) throws Exception{
		 // Without a ciTypeId parameter neither branch runs, so nothing is deleted, not even by
		 // the superclass.
		 if(request.getParameter("ciTypeId")!=null)
		 {
			 Long ciTypeId = new Long(request.getParameter("ciTypeId"));
			 String ciType = CMDBUtil.getInstance().getCIType(ciTypeId);
			 // The CI type name is compared with the edited name of the Account type, so a renamed
			 // Account type still takes this path.
			 if(ciType.equals(CMDBUtil.getInstance().getEditedCIType("Account"))){
				 String[] accList = form.getCheckbox();
				 logger.log(Level.INFO,"In side delete "); 
                 String accCIID = null;
              	 // The organization's own account CI id is turned into a string so it can be
              	 // compared with the checkbox values, which are CI ids as strings.
              	 String orgAccCI = MSPCMDBUtil.getInstance().getCIIDForAccount(AccountUtil.getInstance().getMSPOrganization()).toString();

                 // If the organization account is among the selections, the whole batch is
                 // skipped, not just that entry; an empty or missing selection also deletes
                 // nothing.
                 if(accList == null || accList.length == 0 || Arrays.asList(accList).contains(orgAccCI)) 
                	 return;
                 String ciNameToDisplay = "";
                 Long accId = null;
                 for (int i = 0; i < accList.length; i++) {
                	 try{
                	 ciNameToDisplay = CMDBUtil.getInstance().getCINameToDisplay(new Long(accList[i]));
                     accCIID = accList[i];
                     Criteria c= new Criteria(Column.getColumn("CI", "CIID"), accCIID ,QueryConstants.EQUAL);    		
	        		 accId = MSPCMDBUtil.getInstance().getAccountForCI(new Long(accCIID));
	        		 logger.log(Level.INFO,"The accountid obtained is "+accId);
					// Account dependencies are removed before the CI row itself is deleted by its
					// CIID.
					AccountUtil.getInstance().deleteAccountDependencies(accId);
					MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c);
        			ServiceDeskUtil.getInstance().populateSystemLog("CMDB",
        	                CMDBUtil.getInstance().getCITypeName(ciNameToDisplay),
        	                "Deleted the CI "+ ciNameToDisplay,"", 
        	                2,
        	                3); // No I18N
        			}
                 catch(DataAccessException dae)
                 {
                	SDResourceBundle bndle = new SDResourceBundle(request);
                	String msge = bndle.getString("sdp.msp.admin.account.deleteaccount.failure.referenced");
                	throw new DataAccessException(msge, dae);
                 }
                 catch(Exception ex){
                   logger.log(Level.INFO,"Account {0} is being used by a module  ", accId); // No I18N
       	       	   ex.printStackTrace();
       	       	   ServiceDeskUtil.getInstance().populateSystemLog("CMDB",
	                CMDBUtil.getInstance().getCITypeName(ciNameToDisplay),
	                "Error while Deleting Account "+ ciNameToDisplay+" accountid: "+accId ,ex.toString(),
	                1,
	                3); // No I18N
                   
       	       	   ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.account.deleteaccount.failure.defaulterror"), true);
       	       	   
                   }
                }
			 }
            else
            {
            	super.handleDelete(form, request);
            }
		}
	}
}
