/*
 * Extends the base support zip logic for the MSP edition by adding every regular file directly in
 * the server logs folder to the zip's file list. Helpers read the performance monitoring
 * schedule's admin status and period from the scheduler tables. A lazily created shared instance
 * is handed out by getInstance, which also resets the static file name on each call. logTableData
 * writes to the log, over one shared connection, the row counts of a fixed set of tables and
 * per-date counts of recurring holidays with no site.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.perf.task.PerformanceMonitoringTask;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DetailedMSPSupportZipUtil extends SupportZipUtil {
	
	private static Logger logger = Logger
			.getLogger(DetailedMSPSupportZipUtil.class.getName());

	/**
	 * Created on the first getInstance call and reused afterward; both getInstance methods are
	 * synchronized on the class, so only one instance is built.
	 */
	private static DetailedMSPSupportZipUtil detailedMspSupportObj = null;

	public static synchronized DetailedMSPSupportZipUtil getInstance() throws Exception {
		return getInstance("");
	}

	public static synchronized DetailedMSPSupportZipUtil getInstance(
			String uName) throws Exception {
		if (detailedMspSupportObj == null) {
			detailedMspSupportObj = new DetailedMSPSupportZipUtil();
		}
		// fileName is not declared in this class, so this assigns the static field inherited from
		// SupportZipUtil, reassigning it from getFileName even when the existing instance is
		// reused.
		fileName = getFileName();
		return detailedMspSupportObj;
	}

    
    public static void logTableData(){

    // This local logger shadows the class field, so the counts appear under the performance
    // monitoring task's logger name rather than this class's.
    Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());            
    Connection dbConnection = null;
    SelectQuery sqlQry = null;
    DataSet dataSet = null;
    try{
    // One connection serves every query below and is closed only in the finally block.
    dbConnection = RelationalAPI.getInstance().getConnection();

    sqlQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
    // Each block selects a count over all columns, advances to its single row and logs column 1;
    // the result set is closed before the next query reuses the variable.
    sqlQry.addSelectColumn(Column.getColumn("Queue_Technician","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"Queue_Technician table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
    sqlQry.addSelectColumn(Column.getColumn("UserSiteMapping","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"usersitemapping table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("SiteDefinition"));
    sqlQry.addSelectColumn(Column.getColumn("SiteDefinition","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"sitedefinition table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("ErrorLog"));
    sqlQry.addSelectColumn(Column.getColumn("ErrorLog","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"errorlog table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("WorkOrder_Fields"));
    sqlQry.addSelectColumn(Column.getColumn("WorkOrder_Fields","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"WorkOrder_Fields table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("WorkOrderHistoryDiff"));
    sqlQry.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"WorkorderHistoryDiff table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
    sqlQry.addSelectColumn(Column.getColumn("WorkOrderHistory","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"WorkorderHistory table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
    sqlQry.addSelectColumn(Column.getColumn("WorkOrderStates","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"WorkOrderStates table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
    sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"HolidayDefinition table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
    sqlQry.addSelectColumn(Column.getColumn("QueueDefinition","*").count());
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    dataSet.next();
    logger.log(Level.INFO,"QueueDefinition table's row count: "+dataSet.getInt(1));
    dataSet.close();

    sqlQry = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
    sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID").maximum());
    sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition","HOLIDAYDATE"));
    sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition","HOLIDAYDEFINITIONID").count());
    // Restricts to rows whose SITEID matches null and whose ISRECURRING is true, grouped by
    // HOLIDAYDATE; each group logs its highest id and its row count. For example, two such rows on
    // one date with ids 5 and 9 produce one line with max 9 and count 2.
    sqlQry.setCriteria(new Criteria(Column.getColumn("HolidayDefinition","SITEID"),null,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("HolidayDefinition","ISRECURRING"),true,QueryConstants.EQUAL)));
    ArrayList list=new ArrayList(1);
    list.add(Column.getColumn("HolidayDefinition","HOLIDAYDATE"));
    GroupByClause gbc = new GroupByClause(list);
    sqlQry.setGroupByClause(gbc);
    dataSet = RelationalAPI.getInstance().executeQuery(sqlQry,dbConnection);
    while(dataSet.next()){
        logger.log(Level.INFO,"Max HolidayId: "+dataSet.getLong(1)+" holidayDate: "+dataSet.getDate(2)+" count: "+dataSet.getInt(3));
    }
    dataSet.close();
    } catch (Exception ex) {
        ex.printStackTrace();
    } finally {
        // Each close has its own try, so a failure closing the result set does not skip closing
        // the connection.
        try {
            dataSet.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            dbConnection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	}
    
    @Override
    
    public File[] getSupportZipFiles() throws Exception {
        // Starts from the parent's list; the set then drops any log file the parent already
        // included, because File equality compares path strings.
        File[] files = super.getSupportZipFiles();
        // SERVER_HOME is the server's home folder (setting server.home), which holds its logs folder.
        String SERVER_HOME = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath() + File.separator;
        String directory = SERVER_HOME+"logs";
        HashSet<File> fileList = new HashSet<File>(Arrays.asList(files));
            
        getAllFilesInLog(directory,fileList);
        // Passing the parent's array as the target keeps the result typed File[]; if the set is
        // larger, toArray allocates a new array.
        return fileList.toArray(files);
    }

    /**
     * Adds only regular files directly inside the folder and does not descend into subfolders.
     * Each entry is rebuilt from the folder path plus the file name, so its path follows the
     * canonical folder string.
     */
    private void getAllFilesInLog(String directoryName, HashSet<File> allFilesInLog) {
        File directory = new File(directoryName);

        File[] fileListInDirectory = directory.listFiles();
        for (File file : fileListInDirectory) {
            if ( file.isFile()) {
            	allFilesInLog.add(new File(directory+File.separator+file.getName()));
            } 
        }
    }
    
    /**
     * Two lookups: the id of the schedule named PerformanceMonitoringSchedule, then that
     * schedule's ADMIN_STATUS from Task_Input.
     */
    public Integer getPerformanceStatus() throws Exception{
        Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "PerformanceMonitoringSchedule",QueryConstants.EQUAL);
        Long scheduleId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c1, "SCHEDULE_ID");
        Criteria c2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
        Integer adminStatus = (Integer) DBUtilities.getInstance().getResultObject("Task_Input", c2, "ADMIN_STATUS");
        return adminStatus;
    }
    
    /**
     * Same schedule lookup as getPerformanceStatus, then TIME_PERIOD from the Periodic row for
     * that schedule id.
     */
    public Long getTimeInterval() throws Exception{
        Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "PerformanceMonitoringSchedule",QueryConstants.EQUAL);
        Long scheduleId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c1, "SCHEDULE_ID");
        Criteria c2 = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL);
        Long timeInterval = (Long) DBUtilities.getInstance().getResultObject("Periodic", c2, "TIME_PERIOD");
        return timeInterval;
  }
}
