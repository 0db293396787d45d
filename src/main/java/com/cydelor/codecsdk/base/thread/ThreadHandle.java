/*
 * Handle that the pool keys by thread id and renames on reuse.
 */
package com.cydelor.codecsdk.base.thread;

public interface ThreadHandle {

    int getThreadId();

    void setName(String name);
}
