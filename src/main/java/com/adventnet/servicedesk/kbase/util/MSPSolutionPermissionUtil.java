/*
 * Decides whether the current user may view or forward knowledge-base solutions, adding account
 * scoping on top of the inherited SolutionPermissionUtil checks. A non-requester with the
 * ViewSolutions role and unrestricted view scope is allowed outright. A non-admin technician
 * outside the SCP license is limited to solutions tied to at least one of their accounts, and
 * other users fall back to the parent class. View scope is read from the thread-local resource
 * map, or rebuilt from the user's roles when that entry can't be read.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MSPSolutionPermissionUtil extends SolutionPermissionUtil {

	private static MSPSolutionPermissionUtil mspSolutionPermissionUtil = null;
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static MSPSolutionPermissionUtil getInstance() throws Exception{
	    if(mspSolutionPermissionUtil == null){
	        mspSolutionPermissionUtil = new MSPSolutionPermissionUtil();
	    }
	    return mspSolutionPermissionUtil;
	}
	
	/**
	 * Loads the solution's details by id, then applies the form-based check.
	 */
	public Boolean isUserPermitted(String action,Long solutionID) throws Exception {
		SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(solutionID);
		return isUserPermitted(action, solForm);
	}
	
	@Override
	public Boolean isUserPermitted(String action,SolutionForm solForm) throws Exception {
		// Defaults to true, so the technician branch only turns it to false when no account
		// overlaps.
		Boolean returnValue = true;
		Long solutionID = solForm.getSolutionID();
	
		Map resources = MSPThreadLocal.get();
		Boolean viewAll=false;
		
		boolean viewSol = ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");
		
		// A missing map, a missing entry or a non-Boolean value throws and lands in the catch.
		// There viewAll becomes true only if the user holds none of the four scope roles.
		try
		{
			viewAll = ((Boolean)resources.get("14")).booleanValue();
		}
		catch(Exception ex)
		{
			viewAll = true;
			String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};
			for(int i=0;i<viewScope.length;i++)
			{
				viewAll = viewAll & !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i],ServiceDeskUtil.getInstance().getUserId());
			}
		}
		if(viewSol && viewAll && !"Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))
		{
			return true;
		}
		else if(!ServiceDeskUtil.isSCPLicense() && viewSol && "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			// Keeps only accounts shared by the solution and the user. For example, solution
			// accounts {5,7} and user accounts {7} leave {7}, which permits; {5} alone would deny.
			ArrayList<Long> templateAccounts = AccountUtil.getInstance().getAccountsForTemplates(solutionID,"Solution");
			ArrayList userAccounts = new ArrayList<Long>(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
			templateAccounts.retainAll(userAccounts);
			if(templateAccounts.isEmpty())
			{
				returnValue = false;
			}
		}
		else {
			returnValue = super.isUserPermitted(action,solForm);
		} 
		
		return returnValue;
	}
	
	/**
	 * Stops at the first denied id, and an empty list returns true. Each element is converted
	 * through toString to a Long.
	 */
	public Boolean isUserPermittedSolutions(String action,List solutionIds) throws Exception {
		for(int i=0;i<solutionIds.size();i++){
		
			if(!isUserPermitted(action, new Long(solutionIds.get(i).toString()))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Filters the inherited edit-permission map to technicians that getAccountTechIds returns for
	 * the given accounts, keeping the inherited order.
	 */
	public LinkedHashMap getTechniciansWithSolutionEditPermissionForAccounts(Long[] accountIds) throws Exception
	{
		LinkedHashMap<Long, HashMap> solEditTechnicianMap = super.getTechniciansWithSolutionEditPermission();
		LinkedHashMap<Long, HashMap> solEditTechnicianMapForSelAcc = new LinkedHashMap<Long, HashMap>();
		
		List<Long> accountTechsList = AccountUtil.getInstance().getAccountTechIds(accountIds,ServiceDeskUtil.getInstance().getUserId());
		
		for( Iterator itr = solEditTechnicianMap.keySet().iterator(); itr.hasNext(); )
		{
			Long techId = (Long)itr.next();
			if(accountTechsList.contains(techId))
			{
				solEditTechnicianMapForSelAcc.put(techId,solEditTechnicianMap.get(techId));
			}
		}
		return solEditTechnicianMapForSelAcc;
	}
	
	@Override
	public Boolean isUserPermittedForSolutionForward(Long solutionID) throws Exception
	{
		String utype = ServiceDeskUtil.getInstance().getUserType();
		Map resources = MSPThreadLocal.get();
		
		Boolean viewAll=false;
		Boolean returnValue = super.isUserPermittedForSolutionForward(solutionID);
		// Under the SCP license the inherited result is returned unchanged.
		if(ServiceDeskUtil.isSCPLicense())
		{
			return returnValue;
		}
		// Only technicians the parent already permits, with a non-null id, get the account check.
		if(solutionID != null && returnValue && "Technician".equalsIgnoreCase(utype))
		{
			try
			{
				viewAll = ((Boolean)resources.get("14")).booleanValue();
			}
			catch(Exception ex)
			{
				viewAll = true;
				String[] viewScope = {"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};
				for(int i=0;i<viewScope.length;i++)
				{
					viewAll = viewAll & !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i],ServiceDeskUtil.getInstance().getUserId());
				}
			}
			if(viewAll)
			{
				returnValue = true;
			}
			else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				ArrayList<Long> templateAccounts = AccountUtil.getInstance().getAccountsForTemplates(solutionID,"Solution");
				ArrayList userAccounts = new ArrayList<Long>(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
				templateAccounts.retainAll(userAccounts);
				if(templateAccounts.isEmpty())
				{
					returnValue = false;
				}
			}
		}
		return returnValue;
	}
}
