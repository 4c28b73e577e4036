package com.alnolix.audiodriver.comm.link;

import java.util.LinkedList;
import java.util.Queue;

/**
 * <p>Title:SyncQueue</p>
 * <p>Description:Multi-thread shared queue</p>
 * <p/>
 * <p>
 * A common thread call to increase the queue queue operations,will be
 * blocked when the queue is full </p> ;
 */
public class SyncQueue<T> {

    /**
     * Every method that reads or changes this queue is synchronized on the SyncQueue instance and
     * waits or notifies on that monitor.
     */
    private Queue<T> queue = new LinkedList<T>();

    private final int MAX_SIZE = Integer.MAX_VALUE;
    private int m_maxSize = MAX_SIZE;

    public SyncQueue() {
        this.m_maxSize = MAX_SIZE;
    }

    public SyncQueue(int maxSize) {
        this.m_maxSize = maxSize;
    }


    /**
     * Adds an element, blocking while the queue is full
     *
     * @param element element to add
     * @param timeout wait timeout in milliseconds, 0 for no timeout
     */
    synchronized public boolean increase(T element, long timeout) {
        // Timing out gives false; if interrupted, the add still goes ahead when there is room,
        // otherwise false. With the default Integer.MAX_VALUE limit this loop does not block.
        while (queue.size() >= m_maxSize) {
            try {

                long loopStartTime = System.currentTimeMillis();
                wait(timeout);
                if (timeout != 0) {
                    if ((System.currentTimeMillis() - loopStartTime) >= timeout) {
                        return false;
                    }
                }

            } catch (InterruptedException e) {
                if (queue.size() >= m_maxSize) {
                    return false;
                }
                break;
            }
        }


        if (!queue.offer(element)) {
            return false;
        }

        // Every waiter is woken: with several producers and consumers, a single notify could wake
        // one that has to keep waiting and leave the others asleep.
        notifyAll();
        return true;
    }

    public boolean increase(T element) {
        return increase(element, Long.MAX_VALUE);

    }


    public T decrease() {

        return decrease(Long.MAX_VALUE);


    }

    /**
     * Takes an element from the queue, blocking while it is empty
     *
     * @param timeout wait timeout in milliseconds, 0 for no timeout
     * @return the element, or null on timeout or interruption
     */
    synchronized public T decrease(long timeout) {


        // The time is measured per wait, so a spurious wakeup starts the full timeout again
        // instead of counting the time already spent.
        while (queue.size() <= 0) {
            try {

                long loopStartTime = System.currentTimeMillis();
                wait(timeout);
                if (timeout != 0) {
                    if ((System.currentTimeMillis() - loopStartTime) >= timeout) {
                        return null;
                    }
                }

            } catch (InterruptedException e) {
                if (queue.size() <= 0) {
                    return null;
                }
                break;
            }
        }


        T element = null;
        element = queue.poll();
        notifyAll();

        return element;
    }

    synchronized public int getCurrentCount() {
        return queue.size();
    }

    synchronized public int getMaxCount() {
        return m_maxSize;
    }


    synchronized public void clear() {

        queue.clear();
        // Wakes the producers that are blocked on a full queue.
        notifyAll();
    }


}
