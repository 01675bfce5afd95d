/*
 * Scheduled job that processes account contracts for each helpdesk. The single-argument entry
 * point walks every helpdesk from MDHSettings and binds each one to the thread through
 * MDHThreadLocal. Where billing contracts apply, it runs the two-argument form with a null
 * terminated contract. That form switches contracts, hands the returned expired contracts to the
 * bill notifier, and then runs the contract expiry check, using singletons fetched in the
 * constructor.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.AccountBillNotification;
import com.adventnet.mspdesk.util.AccountContractNotification;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountContractNotificationTask implements Task{
	private Logger logger=Logger.getLogger("com.adventnet.mspdesk.billing.AccountContractNotificationTask");
	private AccountContractNotification contractNotification = null;
	private AccountBillNotification billNotification = null;
	public void executeTask(TaskContext context) throws TaskExecutionException {
		logger.log(Level.INFO,"AccountContractNotificationTask ---> executeTask() called from schedule... ");
		Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
		for (Object keyObj : helpdeskDetails.keySet()) {
			logger.log(Level.INFO, "Executing AccountContractNotificationTask for helpdesk: {0}", keyObj);
			MDHThreadLocal.loadHelpdeskDetails((Long) keyObj);
			try {
				// Runs when the licence is not SCP, or when it is SCP and the BillingContract
				// module is enabled.
				if(!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")){
					executeTask(context,null);
				}
				
			}catch(TaskExecutionException te){
				// A TaskExecutionException aborts the remaining helpdesks. Any other exception is
				// logged, and the loop moves on to the next helpdesk.
				throw te;
			} catch(Exception e) {
				logger.log(Level.SEVERE, " Exception while running schedule", e);
			} finally {
				// Clearing the thread-local after each helpdesk keeps the next iteration from
				// inheriting the previous helpdesk's context.
				MDHThreadLocal.remove();
			}
		}
	}
	public void executeTask(TaskContext context , Long terminatedContract) throws TaskExecutionException {
		logger.log(Level.INFO,"AccountContractNotificationTask ---> executeTask() called ... ");
		List expiredContracts=null;
		try{
			// The expired contracts returned here are the input to the bill check below, so this
			// step must run first. A failure in any of the three steps stops the steps after it.
			expiredContracts = contractNotification.switchContracts(terminatedContract);
		}catch(Exception e){
				logger.log(Level.SEVERE, " Exception while trying to switch Contracts",e);
				throw new TaskExecutionException(e);
		}
		try{
			billNotification.checkForAccountBillSend(expiredContracts,terminatedContract);
		}catch(Exception e){
				logger.log(Level.SEVERE, " Exception while trying to send for Bill details",e);
				throw new TaskExecutionException();
		}
		try{
			contractNotification.checkForContractExpiry(terminatedContract);
		}catch(Exception e){
				logger.log(Level.SEVERE, " Exception while trying to check for contract expiry",e);
				throw new TaskExecutionException();
		}

	}
	public void stopTask() {
			logger.log(Level.INFO,"AccountContractNotificationTask ---> stopTask() called ... ");			
	}

	/**
	 * Both collaborators are resolved once per task instance and reused on every run.
	 */
	public  AccountContractNotificationTask() {
		contractNotification=AccountContractNotification.getInstance();
		billNotification=AccountBillNotification.getInstance();
		logger.log(Level.INFO,"AccountContractNotificationTask instantiated. ");
	}
}
