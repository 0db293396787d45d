/*
 * Binds the generic pool to HandlerQueue workers, inheriting all behaviour.
 */
package com.cydelor.codecsdk.base.thread.handler;

class HandlerQueuePool extends AbsThreadPool<HandlerQueue> {

    public HandlerQueuePool() {
    }
}
