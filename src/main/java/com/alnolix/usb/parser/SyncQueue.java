/*
 * A bounded FIFO shared between threads and guarded by the instance monitor: increase blocks while
 * it is full and decrease while it is empty, and each change calls notifyAll so waiters on the
 * other side recheck.
 */
package com.alnolix.usb.parser;

import java.util.LinkedList;
import java.util.Queue;

public class SyncQueue<T> {

    private Queue<T> queue = new LinkedList<T>();
    private int m_maxSize = Integer.MAX_VALUE;
    private final int MAX_SIZE = Integer.MAX_VALUE;

    public SyncQueue() {
    }

    public SyncQueue(int maxSize) {
        m_maxSize = maxSize;
    }

    public synchronized boolean increase(T obj, long timeout) {
        try {
            while (queue.size() >= m_maxSize) {
                long stime = System.currentTimeMillis();
                // Object.wait(0) waits without limit, so a timeout of 0 blocks until notified; the
                // limit applies to each wait separately, so a wakeup that leaves the queue full
                // starts a new wait with the full timeout.
                wait(timeout);
                if (timeout != 0 && System.currentTimeMillis() - stime >= timeout) {
                    return false;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait, but the item is still added if room has appeared.
            if (queue.size() >= m_maxSize) {
                return false;
            }
        }
        if (!queue.offer(obj)) {
            return false;
        }
        // Every waiter is woken: with several producers and consumers, a single notify could wake
        // one that has to keep waiting and leave the others asleep.
        notifyAll();
        return true;
    }

    public boolean increase(T obj) {
        return increase(obj, Long.MAX_VALUE);
    }

    /**
     * Returns null on timeout, or on an interrupt with nothing queued, so that result looks the
     * same as a queued null.
     */
    public synchronized T decrease(long timeout) {
        T t = null;
        try {
            while (queue.size() <= 0) {
                long stime = System.currentTimeMillis();
                wait(timeout);
                if (timeout != 0 && System.currentTimeMillis() - stime >= timeout) {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            if (queue.size() <= 0) {
                return null;
            }
        }
        t = queue.poll();
        notifyAll();

        return t;
    }

    public T decrease() {
        return decrease(Long.MAX_VALUE);
    }

    public synchronized int getCurrentCount() {
        return queue.size();
    }

    public synchronized int getMaxCount() {
        return m_maxSize;
    }

    /**
     * Clearing frees room, so the blocked producers are woken.
     */
    public synchronized void clear() {
        queue.clear();
        notifyAll();
    }
}
