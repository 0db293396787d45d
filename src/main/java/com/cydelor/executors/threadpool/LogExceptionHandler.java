/*
 * Single shared uncaught-exception handler that prints the throwable to standard output; the
 * schedule HandlerThread installs it.
 */
package com.cydelor.executors.threadpool;

public final class LogExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final LogExceptionHandler INSTANCE = new LogExceptionHandler();
    private LogExceptionHandler() {}
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        System.out.println(throwable);
    }

}
