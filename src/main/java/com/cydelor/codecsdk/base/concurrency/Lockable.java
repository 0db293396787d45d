package com.cydelor.codecsdk.base.concurrency;

/**
 * Marker interface with no methods.
 */
public interface Lockable {
}
