/*
 * Posted as msg.obj with a loop-seek message; the producer runs it after seeking, notifying the
 * reader's lock to release the consumer waiting in runConsumer.
 */
package com.cydelor.codecsdk.base.auto;

class ReaderWakeupRunnable implements Runnable {
    final AudioFrameReader reader;

    ReaderWakeupRunnable(AudioFrameReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        synchronized (reader.lock) {
            reader.lock.notifyAll();
        }
    }
}
