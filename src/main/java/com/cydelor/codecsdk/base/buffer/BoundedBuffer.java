/*
 * A first-in first-out buffer of at most capacity items, shared by producer and consumer threads
 * under one lock. put waits on notFull while the buffer is full and signals notEmpty after adding.
 * take waits on notEmpty while it is empty, removes the oldest item and signals notFull. close
 * sets one-shot flags and wakes waiters so that a blocked put or take ends with
 * InterruptedException.
 */
package com.cydelor.codecsdk.base.buffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BoundedBuffer<T> {

    private List<T> items;

    private int capacity;

    // 生产者和消费者之间的锁
    private ReentrantLock lock;

    // 非空条件
    private Condition notEmpty;
    // 未满条件
    private Condition notFull;

    // put 操作被中断
    private AtomicBoolean putInterrupted = new AtomicBoolean(false);
    // take 操作被中断
    private AtomicBoolean takeInterrupted = new AtomicBoolean(false);


    public BoundedBuffer(int capacity) {
        lock = new ReentrantLock();
        this.capacity = capacity;
        items = new ArrayList<>(capacity);
        notEmpty = lock.newCondition();
        notFull = lock.newCondition();
    }

    public void clear() {
        lock.lock();
        try {
            items.clear();
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public void close() {
        lock.lock();
        try {
            putInterrupted.set(true);
            takeInterrupted.set(true);
            notEmpty.signal();
            notFull.signal();
        } finally {
            lock.unlock();
        }
    }

    public void put(T item) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            // size() takes the same lock again, which ReentrantLock allows, and the loop rechecks
            // after every wakeup. With capacity 2 and two items held, a third put waits here until
            // a take or close signals it.
            while (size() == capacity) {
                // The close flag is read only while the buffer is full, so a put into a non-full
                // buffer still succeeds after close; the flag is cleared once it fires.
                if (putInterrupted.get()) {
                    putInterrupted.set(false);
                    throw new InterruptedException();
                }
                // 非满条件等待
                notFull.await();
            }
            items.add(item);
            // 非空条件发出信号
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return items.size();
        } finally {
            lock.unlock();
        }
    }

    public T take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (isEmpty()) {
                if (takeInterrupted.get()) {
                    takeInterrupted.set(false);
                    throw new InterruptedException();
                }
                notEmpty.await();
            }
            // Removing index 0 keeps items first in, first out.
            T item = items.remove(0);
            notFull.signal();
            return item;
        } finally {
            lock.unlock();
        }
    }
}
