// Stand-in for the task engine (not served by any registry). The file /scheduled-tasks.properties
// on the class path maps each schedule name to its Task class. At start every schedule whose
// Task_Input.ADMIN_STATUS is 3 (enabled) runs its task every Periodic.TIME_PERIOD seconds;
// executeNow runs a registered schedule's task at once, in the caller's thread.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Scheduler {
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();

    private final Map<String, String> taskClasses = new LinkedHashMap<String, String>();
    private ScheduledExecutorService executor;

    private Scheduler() {
    }

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /** Reads the task list and starts the enabled schedules. */
    public synchronized void start() throws Exception {
        Properties tasks = new Properties();
        try (InputStream in = Scheduler.class.getResourceAsStream("/scheduled-tasks.properties")) {
            if (in != null) {
                tasks.load(in);
            }
        }
        stop();
        executor = Executors.newSingleThreadScheduledExecutor();
        for (String scheduleName : tasks.stringPropertyNames()) {
            taskClasses.put(scheduleName, tasks.getProperty(scheduleName).trim());
            SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
            query.addJoin(new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Schedule", "Periodic", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Task_Input", "*"));
            query.addSelectColumn(Column.getColumn("Periodic", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
            DataObject schedule = DataAccess.get(query);
            Object status = schedule.getFirstValue("Task_Input", "ADMIN_STATUS");
            Object period = schedule.getFirstValue("Periodic", "TIME_PERIOD");
            if (status != null && ((Integer) status) == 3 && period != null) {
                long seconds = ((Long) period).longValue();
                executor.scheduleWithFixedDelay(() -> run(scheduleName), seconds, seconds, TimeUnit.SECONDS);
                LOGGER.log(Level.INFO, "Schedule {0} runs every {1} s", new Object[] {scheduleName, seconds});
            }
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void run(String scheduleName) {
        try {
            executeNow(scheduleName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schedule " + scheduleName + " failed", e);
        }
    }

    /** Runs the task of a registered schedule now. */
    public void executeNow(String scheduleName) throws Exception {
        String taskClass = taskClasses.get(scheduleName);
        if (taskClass == null) {
            throw new IllegalArgumentException("No task is registered for the schedule " + scheduleName);
        }
        Task task = (Task) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        task.executeTask(new TaskContext(scheduleName));
    }
}
