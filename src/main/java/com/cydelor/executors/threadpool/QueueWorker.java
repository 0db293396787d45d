/*
 * An endless loop takes jobs from a DefaultTaskPool's taskQueue, blocking on each take. It hands
 * each job to the first processor in pool.processors whose handles() accepts it, so list order
 * sets precedence and unaccepted jobs are dropped.
 */
package com.cydelor.executors.threadpool;

import java.util.Objects;

public final class QueueWorker implements Runnable {

    public final DefaultTaskPool dispatcher;

    public QueueWorker(DefaultTaskPool dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        DefaultTaskPool pool = this.dispatcher;
        Objects.requireNonNull(pool);
        // This loop never exits. The job goes to the first processor whose handles() returns true
        // for it.
        while (true) {
            BackgroundJob job = null;
            try {
                // If take is interrupted, job stays null. The shown handles() methods use
                // instanceof, which is false for null, so nothing launches and the loop takes
                // again.
                job = pool.taskQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (TaskProcessor processor : pool.processors) {
                if (processor.handles(job)) {
                    processor.launch(job);
                    break;
                }
            }
        }

    }


}
