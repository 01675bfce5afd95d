// Stand-in for the task engine: a task run that failed.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    public TaskExecutionException() {
        super();
    }

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
