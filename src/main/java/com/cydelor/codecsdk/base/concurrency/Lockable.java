package com.cydelor.codecsdk.base.concurrency;

/**
 * A lock that is taken and given back by the same thread.
 */
public interface Lockable {
    void lock();

    void unlock();
}
