/*
 * A mutable record pairing a payload with a reference count, timing, index and status. The
 * constructor is package-private, so code elsewhere uses obtain, which always builds a new entry.
 */
package com.cydelor.codecsdk.base.pool;

public final class PoolEntry {

    public Object payload;
    public int refCount;
    public long timestamp;
    public long duration;
    public int index;
    public int status;

    PoolEntry() {
    }

    public static PoolEntry obtain() {
        return new PoolEntry();
    }

}
