/*
 * TaskProcessor wrapper that forwards launch and handles unchanged to its delegate, a field that
 * is neither final nor private.
 */
package com.cydelor.executors.threadpool;

class ProcessorDelegate implements TaskProcessor {
    TaskProcessor delegate;

    public ProcessorDelegate(TaskProcessor delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean launch(BackgroundJob task) {
        return this.delegate.launch(task);
    }

    @Override
    public boolean handles(BackgroundJob task) {
        return this.delegate.handles(task);
    }
}
