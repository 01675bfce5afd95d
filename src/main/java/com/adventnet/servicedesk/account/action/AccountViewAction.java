/*
 * Serves the account view and its pop-ups, and applies two account mapping updates posted from it.
 * Users without the ViewAccounts role get AuthError. For other users the mode parameter picks a
 * forward; in the two POST-only assignment modes the body is a plain Success or Failure, and null
 * is returned so no page is forwarded. assignSolutionsToAccount passes the chosen accounts and
 * solution ids to updateSolutionUGS. assignTopicGroupsToAccount, in one user transaction, rewrites
 * the accounts' topic group mappings and then maps the solutions of the kept groups. With no mode
 * or any other value, the full account view is prepared.
 */
package com.adventnet.servicedesk.account.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountViewAction {

    private static Logger logger = Logger.getLogger(AccountViewAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside AccountViewAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account"));        //To set tab name
        // The Account CI type id is looked up before the role check, so it runs even for users who
        // end up at AuthError.
        Long ciTypeIdL =MSPCMDBUtil.getInstance().getCITypeId(MSPCMDBUtil.getInstance().getEditedCIType("Account"));
        String ciTypeId=ciTypeIdL.toString();
        String accountID="";
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {

            // Content type and writer are set up before mode dispatch, so they apply to every
            // branch, though only the two assignment modes write to the body.
            response.setContentType("text/x-json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String mode = request .getParameter("mode");
            if (mode!=null && mode.equals("detailsview")) {                                

                return mapping.findForward("viewaccountdetails");
            }
             else if(mode!=null && mode.equals("assignsolution")){
                return mapping.findForward("assignsolution");

            }
             else if(mode!=null && mode.equals("newsite")){
                 return mapping.findForward("newsitepopup");

            }
             else  if(mode!=null && mode.equals("accountcred")){
                 return mapping.findForward("addcredpopup");

            } else  if(mode!=null && mode.equals("assignnotif")){
                return mapping.findForward("assignnotif");

            } else if (mode!=null && mode.equals("assignSolutionsToAccount") && ("post".equalsIgnoreCase(request.getMethod()))){
                try {
                    // accid values are CI ids, converted to account ids. itemId values are
                    // solution ids parsed as longs, and a non-numeric or missing itemId ends in
                    // the catch with a Failure reply.
                    String[] selCiid=request.getParameterValues("accid");                    
                    List<Long> selectedaccs = AccountUtil.getInstance().getAccsforciids(selCiid);
                    String[] selsols = request.getParameterValues("itemId");                    
                    List selectedsols = Arrays.asList(selsols);
                    List<Long> fselsols = new ArrayList<Long>(selectedsols.size());                    
                    
                     for(int k=0;k<selectedsols.size();k++){
                        fselsols.add(new Long(selectedsols.get(k).toString()));                       
                    }                    
                    MSPUserGroupUtil.getInstance().updateSolutionUGS(selectedaccs, fselsols);
                    out.println("Success");
                    out.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                    out.println("Failure");
                    out.close();
                    }
                return null;
            }
            else if (mode!=null && mode.equals("assignTopicGroupsToAccount") && ("post".equalsIgnoreCase(request.getMethod()))){
                try {
                    // Deletes, inserts and the solution update run inside one user transaction,
                    // committed only after updateSolutionUGS and rolled back in the catch.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    List<Long> solids =new ArrayList();
                    String[] seltgs= request.getParameterValues("itemId");
                    List selectedtgs = Arrays.asList(seltgs);  
                    String[] selCiid=request.getParameterValues("accid");
                    List selectedaccs = AccountUtil.getInstance().getAccsforciids(selCiid);
                    Boolean fromAccTab =Boolean.valueOf(request.getParameter("fromAccTab"));
                    ServiceDeskUtil.getInstance();
                    // Under the SCP license, itemId may carry a sentinel, checked in the order -3,
                    // -2, -1, and only the first one found applies. Without that license, every
                    // itemId is treated as a real topic group id.
                    if(ServiceDeskUtil.isSCPLicense()) {
                    	// -3 means the real selection comes in tgIds. From the account tab, groups
                    	// the first account held before but which are no longer selected are
                    	// unmapped: their solutions are removed from that account's super group,
                    	// and their TopicGroupAccountMapping rows for the account are deleted.
                    	if (selectedtgs.contains("-3")){
                    		String[] newSelTgs= request.getParameterValues("tgIds");
                    		selectedtgs = Arrays.asList(newSelTgs);
                    		if(fromAccTab){
                    			Long accountId =(Long)selectedaccs.get(0);
                    			HashMap topicGroups =MSPTopicUtil.getInstance().getTopicGroupsForAccount(accountId);
                        		if(!topicGroups.isEmpty()){
                        			// keySet is a view of the fetched map, so removing the
                        			// still-selected ids leaves only the dropped groups. For
                        			// example, with Long keys, old {1,2,3} and tgIds [2] leave
                        			// {1,3}.
                        			Set oldTopicGroups=topicGroups.keySet();
                        			for(int i=0;i<selectedtgs.size();i++){
                        				Long tgId=new Long(selectedtgs.get(i).toString());
                        				if(oldTopicGroups.contains(tgId)){
                        					oldTopicGroups.remove(tgId);
                        				}
                        			}
                        			Long superGroup = MSPUserGroupUtil.getInstance().getSuperGroup(accountId);                       		
                            		ArrayList oldSols=MSPTopicUtil.getInstance().getSolutionsForTopicGroup(oldTopicGroups.toArray());
                            		Criteria delcrit = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), superGroup,QueryConstants.EQUAL);
                            		delcrit=delcrit.and(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"),oldSols.toArray(),QueryConstants.IN));
                            		ResourcesUtil.getInstance().delete(delcrit);
                            		delcrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), oldTopicGroups.toArray()  ,QueryConstants.IN);
                            		delcrit=delcrit.and(new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"),accountId,QueryConstants.EQUAL));
                            		ResourcesUtil.getInstance().delete(delcrit);
                        		}
                    		}
                    	} else if (selectedtgs.contains("-2")) {// delete the account mappings present in topic group accounts and also the solutions mapped to the super group of SBG
                    		Criteria delcrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), selectedaccs.toArray()  ,QueryConstants.IN);                    		
                    		ResourcesUtil.getInstance().delete(delcrit);
                    		Long accountId =(Long)selectedaccs.get(0);
                    		Long superGroup = MSPUserGroupUtil.getInstance().getSuperGroup(accountId);                       		
                            delcrit = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), superGroup,QueryConstants.EQUAL);
                            ResourcesUtil.getInstance().delete(delcrit);                            
                    		selectedtgs = new ArrayList();
                    	} else if (selectedtgs.contains("-1")) {// delete the account mappings present in topic group accounts
                    		Criteria delcrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), selectedaccs.toArray()  ,QueryConstants.IN);                    		
                    		ResourcesUtil.getInstance().delete(delcrit);
                    		Long defTopicGroupId = -1L;
                    		String[] defTopicGroup= {defTopicGroupId.toString()};
                    		selectedtgs = Arrays.asList(defTopicGroup);
                    	}
                    }                    
                    // For each kept group, gathers the solutions of its topics into solids without
                    // repeating ones already gathered, then maps the group to each selected
                    // account not yet linked to it. For example, topics with solutions [1,2] and
                    // [2,3] add [1,2,3], and if the group already has account 7, only the other
                    // accounts get new rows.
                    for(int i=0;i<selectedtgs.size();i++){
                        Long tgId=new Long(selectedtgs.get(i).toString());
                        ArrayList topicList=MSPTopicUtil.getInstance().getTopicsFromGroup(tgId);
                        for(int j=0;j<topicList.size();j++){
                            ArrayList topicsols=MSPTopicUtil.getInstance().getSolutionsForTopic((Long)topicList.get(j));
                            if(solids!=null){
                                topicsols.removeAll(solids);
                            }
                            solids.addAll(topicsols);
                        }
                        List tempaccs=new ArrayList();
                        tempaccs.addAll(selectedaccs);
                        ArrayList tgaccs =MSPTopicUtil.getInstance().getAccountsForTopicGroup(tgId);
                        if(tgaccs!=null){
                        tempaccs.removeAll(tgaccs);
                        }
                        // Rows are inserted only when at least one account is new to the group, as
                        // one data object per group.
                        if(!tempaccs.isEmpty()){
                            DataObject topicGroupMappingDO = ResourcesUtil.getInstance().constructDataObject();
                            Row accMappingRow = null;
                            for(Object acc :tempaccs){
                            accMappingRow = new Row("TopicGroupAccountMapping");
                            accMappingRow.set("TOPICGROUPID", tgId);
                            accMappingRow.set("ACCOUNTID", Long.parseLong(acc.toString()));
                            topicGroupMappingDO.addRow(accMappingRow);
                            }
                            ResourcesUtil.getInstance().add(topicGroupMappingDO);
                        }
                    }
                    // solids now covers every kept group and is passed with all selected accounts
                    // in one call before the commit.
                    MSPUserGroupUtil.getInstance().updateSolutionUGS(selectedaccs, solids);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    out.println("Success");
                    out.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    out.println("Failure");
                    out.close();
                    }
                return null;


            }
            // The default view passes an empty account id.
            AccountUtil.getInstance().setCIInfoPropsInRequest(request,ciTypeId, accountID,null);
            return mapping.findForward("accountview");
        } else {
            return mapping.findForward("AuthError");
        }
    }
}
