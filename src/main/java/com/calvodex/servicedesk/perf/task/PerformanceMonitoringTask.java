/*
 * The task engine calls executeTask on each run. It reads the status and interval from the shared
 * DetailedMSPSupportZipUtil instance, logs both at INFO, and then calls that class's static table
 * logging. stopTask has nothing to stop.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.helpdesk.action.DetailedMSPSupportZipUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the schedule PerformanceMonitoringSchedule: logs the schedule's status and interval,
 * then the table diagnostics.
 */
public class PerformanceMonitoringTask implements Task {
	private static final Logger LOGGER = Logger.getLogger(PerformanceMonitoringTask.class.getName());

	public void executeTask(TaskContext context) throws TaskExecutionException {
		try {
			DetailedMSPSupportZipUtil util = DetailedMSPSupportZipUtil.getInstance();
			LOGGER.log(Level.INFO, "Performance monitoring status {0}, runs every {1} s",
					new Object[] {String.valueOf(util.getPerformanceStatus()), String.valueOf(util.getTimeInterval())});
		} catch (Exception e) {
			// If either value cannot be read, the run fails here and the table data is not logged.
			throw new TaskExecutionException(e);
		}
		// Reached only after both values were read and logged.
		DetailedMSPSupportZipUtil.logTableData();
	}

	public void stopTask() throws TaskExecutionException {
	}
}
