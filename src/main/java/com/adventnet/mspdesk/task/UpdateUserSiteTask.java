/*
 * Scheduled job that re-associates sites for every technician returned for the implied role
 * ViewAssociatedAccountData, then records in global config that this update has run. executeTask
 * makes sure a helpdesk is bound to the thread, falling back to the default one. It also marks the
 * thread as running a schedule while updateUserSites works.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateUserSiteTask implements Task {
	public void executeTask(TaskContext context) throws TaskExecutionException {
		logger.log(Level.INFO, "UpdateUserSiteTask started");
		Long presentHelpdesk = MDHThreadLocal.getHelpdesk();
		try{
			if (presentHelpdesk == null) {
				MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			// The finally block resets isSchedule to false and reloads the caller's helpdesk,
			// possibly null, so the thread returns to its prior state even when the update fails.
			MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			updateUserSites();
		}catch(Exception e){
			throw new TaskExecutionException(e);
		}finally{
			MDHThreadLocal.setAdditionalInfo("isSchedule", "false");
			MDHThreadLocal.loadHelpdeskDetails(presentHelpdesk);	
		}
	}

	private void updateUserSites() throws Exception{
		Set newReferedSiteAccAdminSet = MSPDeskUtil.getInstance().getTechsWithImpliedRole("ViewAssociatedAccountData").keySet();
		ArrayList failedList = new ArrayList();
		Iterator newReferedSiteAccAdminSetItr = newReferedSiteAccAdminSet.iterator();
		while(newReferedSiteAccAdminSetItr.hasNext()){
			Long techId = (Long)newReferedSiteAccAdminSetItr.next();
			logger.log(Level.INFO, "Processing techId : {0}", techId);
			try{
				// Each technician is handled on its own: a failure is logged and collected, and
				// the loop continues with the next one.
				MSPDeskUtil.getInstance().associateSitesToAccountTech(techId, null, null);
			}catch(Exception e){
				logger.log(Level.SEVERE, "Error updating user site mapping for tech " + techId, e);
				failedList.add(techId);
			}
		}
		if (!failedList.isEmpty()) {
			// Failed technicians are reported together in a single error log entry.
			ServiceDeskUtil.getInstance().populateErrorLog("UpdateUserSiteTask", "Error updating user site mapping for following techs :"+failedList, "");
		}
		// UPDATE_USER_SITE is set to true even when some technicians failed. Only exceptions from
		// the role lookup, the error log or this call reach executeTask.
		ServiceDeskUtil.addOrUpdateGlobalConfig("MIGRATION", "UPDATE_USER_SITE", "true");
	}

	public void stopTask() {
		logger.log(Level.INFO, "UpdateUserSiteTask stopped");
	}
	/**
	 * Although declared after the methods, this is an instance field, so it is initialised before
	 * any method runs.
	 */
	private Logger logger = Logger.getLogger(UpdateUserSiteTask.class.getName());

}
