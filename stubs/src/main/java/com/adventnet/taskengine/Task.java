// Stand-in for the task engine (not served by any registry): a task that a schedule runs.
package com.adventnet.taskengine;

public interface Task {
    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
