package com.talnolio.javarebel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

/**
 * A lock with an owner and a queue of waiting threads. The owning thread can reenter the lock without waiting; other
 * threads are queued until the lock is released.
 */
final class OwnedLock extends AbstractLock implements Guard {

    private static final long serialVersionUID = -3000897897090466540L;

    /**
     * Create an OwnedLock with no owner and no waiters.
     */
    public OwnedLock() {
        super();
        // The queue is transient, so readObject rebuilds it as well. A deserialized lock starts
        // with no waiters.
        this.waiters = new DefaultWaitQueue();
    }

    @Override
    public synchronized boolean lockOrQueue(ThreadMonitor x) {
        // A null owner means the lock is free. holdCount counts the owner's nested acquisitions,
        // starting at 1.
        final Thread nowThread = Thread.currentThread();

        // if not currently owned, it's mine!
        if (this.owner == null) {
            this.owner = nowThread;
            this.holdCount = 1;

            return true;
        }

        // if I'm reentrant, I still own the lock

        if (nowThread == this.owner) {
            reenter();
            return true;
        }

        // otherwise, we must wait for the owner
        this.waiters.enqueue(x);
        return false;
    }

    @Override
    public synchronized void setOwner(ThreadMonitor x) {
        // Hands ownership to the thread recorded in the monitor. holdCount is left unchanged.
        this.owner = x.getOwner();
    }

    @Override
    public void lock() {

        /*
         * Same as lockOrQueue, but only the ownership check is synchronized; blocking happens outside the monitor.
         */
        final Thread nowThread = Thread.currentThread();
        synchronized (this) {
            if (this.owner == null) {
                this.owner = nowThread;
                this.holdCount = 1;
                return;
            }

            if (nowThread == this.owner) {
                reenter();
                return;
            }
        }

        // need to block and wait
        new ThreadMonitor().awaitUninterruptibly(this);
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {

        // The interrupt status is checked and cleared before any attempt. An already interrupted
        // thread never acquires the lock, even when it is free.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        final Thread nowThread = Thread.currentThread();
        synchronized (this) {
            if (this.owner == null) {
                this.owner = nowThread;
                this.holdCount = 1;
                return;
            }

            if (nowThread == this.owner) {
                reenter();
                return;
            }
        }

        // need to block and wait
        new ThreadMonitor().await(this);
    }

    @Override
    public boolean tryLockTimeout(long msecs) throws InterruptedException {
        // Same interrupt rule as lockInterruptibly. A free or reentered lock returns true without
        // waiting at all.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        final Thread nowThread = Thread.currentThread();
        synchronized (this) {
            if (this.owner == null) {
                this.owner = nowThread;
                this.holdCount = 1;
                return true;
            }

            if (nowThread == this.owner) {
                reenter();
                return true;
            }
        }

        // need to block and wait
        return new ThreadMonitor().awaitTimeout(this, msecs);

    }

    /**
     * Throws if the caller is not the owner. A nested hold only decrements the count and returns
     * null. On the last hold the first waiter is dequeued and returned while owner is left
     * unchanged. Owner and holdCount become null and 0 only when the queue is empty.
     */
    protected synchronized ThreadMonitor releaseAndNext(Thread join) {
        if (join != this.owner) {
            throw new IllegalMonitorStateException("Not owner");
        } else if (this.holdCount >= 2) {
            --this.holdCount;
            return null;
        } else {
            ThreadMonitor first = this.waiters.dequeue();
            if (first == null) {
                this.owner = null;
                this.holdCount = 0;
            }
            return first;
        }
    }

    @Override
    public void unlock() {
        final Thread nowThread = Thread.currentThread();
        // A dequeued waiter may decline the hand-off, and then release returns false. Ownership
        // stays with this thread, so the next releaseAndNext passes the owner check and offers the
        // lock to the following waiter.
        for (;;) {
            ThreadMonitor w = releaseAndNext(nowThread);
            if (w == null) {
                break;
            }
            if (w.release(this)) {
                break;
            }
        }
    }

    @Override
    public final boolean isExclusiveLock() {
        return true;
    }

    @Override
    public synchronized boolean hasWaiters() {
        return this.waiters.hasNodes();
    }

    @Override
    public synchronized int getQueueLength() {
        return this.waiters.length();
    }

    @Override
    public synchronized Collection getQueuedThreads() {
        return this.waiters.threads();
    }

    @Override
    public synchronized boolean hasQueuedThread(Thread w) {
        return this.waiters.contains(w);
    }

    private transient WaitQueue waiters; // the threads waiting for the lock

    // serialization

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // Assigned under the monitor, like every other access to waiters.
        synchronized (this) {
            this.waiters = new DefaultWaitQueue();
        }
    }

}
