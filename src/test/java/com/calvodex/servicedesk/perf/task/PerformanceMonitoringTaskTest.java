/*
 * Checks that running the PerformanceMonitoringSchedule task at once logs the schedule's status
 * and interval, the HolidayDefinition row count and the largest group of repeated holidays. The
 * test adds four holidays on one date, captures the task logger's messages with a handler, runs
 * the task and looks for exact lines. The finally block removes the handler and the four rows so
 * later tests on the shared database see neither.
 */
package com.calvodex.servicedesk.perf.task;

import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.WebTestBase;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.Test;

public class PerformanceMonitoringTaskTest extends WebTestBase {

	@Test
	public void scheduledTaskLogsItsScheduleTableSizesAndRepeatedHolidays() throws Exception {
		// Two recurring all-site holidays on one date repeat; one with a site and one not recurring do not count.
		Object[][] holidays = {{11001L, null, true}, {11002L, null, true}, {11003L, 3L, true}, {11004L, null, false}};
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		for (Object[] holiday : holidays) {
			Row row = new Row("HolidayDefinition");
			row.set("HOLIDAYDEFINITIONID", holiday[0]);
			row.set("HOLIDAYDATE", Date.valueOf("2031-12-25"));
			row.set("SITEID", holiday[1]);
			row.set("ISRECURRING", holiday[2]);
			rows.addRow(row);
		}
		ResourcesUtil.getInstance().add(rows);
		List<String> lines = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				// formatMessage fills in the record's parameters without a timestamp or level
				// prefix, so whole lines can be compared.
				lines.add(new SimpleFormatter().formatMessage(record));
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
		logger.addHandler(handler);
		try {
			// Read after the inserts, so the count includes the four new rows as well as any rows
			// already there.
			int count = DBUtilities.getInstance().getResultVector("HolidayDefinition", null, "HOLIDAYDEFINITIONID").size();
			Scheduler.getInstance().executeNow("PerformanceMonitoringSchedule");
			assertTrue(lines.toString(), lines.contains("Performance monitoring status 3, runs every 3600 s"));
			assertTrue(lines.toString(), lines.contains("HolidayDefinition table's row count: " + count));
			// Only 11001 and 11002 recur with no site, so the group counts 2 and 11002 is the
			// reported id.
			assertTrue(lines.toString(), lines.contains("Max HolidayId: 11002 holidayDate: 2031-12-25 count: 2"));
		} finally {
			logger.removeHandler(handler);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"),
					new Object[] {11001L, 11002L, 11003L, 11004L}, QueryConstants.IN));
		}
	}
}
