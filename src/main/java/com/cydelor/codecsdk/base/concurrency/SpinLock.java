/*
 * A queue-based spin lock. Each lock call swaps a fresh node in as the tail and busy-waits until
 * the previous tail's node is released. A thread-local keeps the caller's node so unlock can find
 * it, so lock and unlock must be called in pairs on the same thread.
 */
package com.cydelor.codecsdk.base.concurrency;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class SpinLock implements Lockable {

    private static final ThreadLocal<Node> currentNode = new ThreadLocal<>();

    private volatile Node tail;
    private static final AtomicReferenceFieldUpdater<SpinLock, Node> tailUpdater
            = AtomicReferenceFieldUpdater.newUpdater(SpinLock.class, Node.class, "tail");

    public void lock() {
        final Node node = new Node();
        currentNode.set(node);
        // The atomic swap orders contending threads. A null previous tail means no holder, so the
        // lock is taken at once.
        Node prev = tailUpdater.getAndSet(this, node);
        if (prev != null) {
            while (prev.locked) {
                // spin
            }
            currentNode.set(node);
        }
    }

    public void unlock() {
        final Node node = currentNode.get();
        // changed tail to null, indicate no one holding and wanting this lock
        if (!tailUpdater.compareAndSet(this, node, null)) {
            // A later thread has already become the tail and is spinning on this node's flag, so
            // clearing it hands the lock over.
            node.locked = false;
        }
    }

    public static class Node {
        /**
         * Starts true, so a successor keeps spinning until the holder releases it.
         */
        private volatile boolean locked = true;
    }
}
