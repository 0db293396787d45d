/*
 * A HandlerThread that runs its looper exactly as the base class does.
 */
package com.cydelor.codecsdk.base.thread.handler;

import android.os.HandlerThread;

class WorkerThread extends HandlerThread {
    WorkerThread(HandlerQueue queue, String name) {
        super(name);
    }

    @Override
    public void run() {
        super.run();
    }
}
