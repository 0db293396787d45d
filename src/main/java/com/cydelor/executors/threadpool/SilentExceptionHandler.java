/*
 * Shared singleton uncaught-exception handler that only prints the throwable to standard output,
 * like LogExceptionHandler.
 */
package com.cydelor.executors.threadpool;

public final class SilentExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final SilentExceptionHandler INSTANCE = new SilentExceptionHandler();
    private SilentExceptionHandler() {}

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        System.out.println(e);
    }
}
