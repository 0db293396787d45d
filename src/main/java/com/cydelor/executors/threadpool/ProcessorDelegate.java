package com.cydelor.executors.threadpool;

/**
 * Forwards both the match check and the dispatch to the wrapped processor.
 */
class ProcessorDelegate implements TaskProcessor {
    TaskProcessor delegate;

    public ProcessorDelegate(TaskProcessor delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean accepts(BackgroundJob task) {
        return this.delegate.accepts(task);
    }

    @Override
    public boolean rejects(BackgroundJob task) {
        return this.delegate.rejects(task);
    }
}
