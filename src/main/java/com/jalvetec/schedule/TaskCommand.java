package com.jalvetec.schedule;

import com.jalvetec.util.Command;

/**
 * Task-level operations passed as Command values; the constants carry no parameters.
 */
public enum TaskCommand implements Command {
    /** Gets the task logs */
    GET_LOGS,
    
    /** Aborts the running task */
    ABORT,
    
    /** Retries the task */
    RETRY,
    
    /** Gets task specific custom items */
    GET_CUSTOM_TASKS,

    /** Checks whether a task exists */
    IS_TASK_EXISTS,
    
    /** Sets the maximum concurrent number */
    SET_MAX_CONCURRENT_NUMBER,

    /** Gets the maximum concurrent number */
    GET_MAX_CONCURRENT_NUMBER
}
