/*
 * Wraps a Semaphore so that waiting for a permit is bounded by a timeout in milliseconds and the
 * checked interruption becomes unchecked.
 */
package com.cydelor.codecsdk.base.concurrency;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TimedSemaphore {

    private Semaphore semaphore;

    public TimedSemaphore(int n) {
        this.semaphore = new Semaphore(n);
    }

    public void acquire(long milliSec) {
        try {
            // Returns after at most milliSec milliseconds. InterruptedException is rethrown
            // wrapped in RuntimeException.
            semaphore.tryAcquire(milliSec, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void release() {
        semaphore.release();
    }

}
