// Stand-in for the task engine: what a task run is told, the name of its schedule.
package com.adventnet.taskengine;

public class TaskContext {
    private final String scheduleName;

    public TaskContext(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getScheduleName() {
        return scheduleName;
    }
}
