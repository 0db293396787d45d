/*
 * Lifecycle states a Task's volatile state field moves through.
 */
package com.cydelor.executors.threadpool;

public enum State {
    IDLE,
    INIT,
    RUNNING,
    PAUSE,
    RESUME,
    CANCEL,
    EXCEPTION,
    COMPLETE
}
