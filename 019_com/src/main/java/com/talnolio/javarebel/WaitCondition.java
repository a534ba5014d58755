/*
 * Condition variable tied to an owning lock, offering await and signal. A waiting thread queues
 * its own ThreadMonitor, gives up its holds on the lock, parks on the monitor, and on wake-up
 * takes the lock back as many times as it held it, even when the wait ends in an exception. signal
 * and signalAll dequeue monitors and release them. The methods throw IllegalMonitorStateException
 * when the calling thread does not hold the lock, checked through sync.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

class WaitCondition extends SyncBase implements SyncCondition, Serializable {
    /**
     * Static, so one guard is shared by all conditions and passed to every monitor call.
     */
    private static final Guard syncInstance = new DefaultGuard();
    private final WaiterQueue waiters = new DefaultWaiterQueue();

    WaitCondition(SyncOwner owner) {
        super(owner);
    }

    public void awaitUninterruptibly() {
        int count = sync.getHoldCount();
        // Waiting without holding the lock is an error, as with Object.wait.
        if(count == 0) {
            throw new IllegalMonitorStateException();
        } else {
            ThreadMonitor monitor = new ThreadMonitor();
            // The monitor is queued while the lock is still held, so a signal, which needs the
            // lock, cannot run between queuing and release and miss this waiter.
            waiters.add(monitor);

            // Fully release the lock while waiting, then take it back the same number of times.
            int i;
            for(i = count; i > 0; --i) {
                sync.releaseAll();
            }

            try {
                monitor.awaitUninterruptibly(syncInstance);
            } finally {
                for(i = count; i > 0; --i) {
                    sync.reacquire();
                }

            }

        }
    }

    public void await() throws InterruptedException {
        int count = sync.getHoldCount();
        if(count == 0) {
            throw new IllegalMonitorStateException();
        } else if(Thread.interrupted()) {
            throw new InterruptedException();
        } else {
            ThreadMonitor monitor = new ThreadMonitor();
            waiters.add(monitor);

            int i;
            for(i = count; i > 0; --i) {
                sync.releaseAll();
            }

            try {
                monitor.await(syncInstance);
            } finally {
                for(i = count; i > 0; --i) {
                    sync.reacquire();
                }

            }

        }
    }

    public boolean awaitNanos(long nanosTimeout, TimeScale unit) throws InterruptedException {
        int count = this.sync.getHoldCount();
        if(count == 0) {
            throw new IllegalMonitorStateException();
        } else if(Thread.interrupted()) {
            throw new InterruptedException();
        } else {
            // The timeout is converted to nanoseconds once; the value returned is whatever
            // awaitTimeout reports.
            long nanos = unit.toNanos(nanosTimeout);
            ThreadMonitor monitor = new ThreadMonitor();
            this.waiters.add(monitor);

            int i;
            for(i = count; i > 0; --i) {
                this.sync.releaseAll();
            }

            boolean timedOut;
            try {
                timedOut = monitor.awaitTimeout(syncInstance, nanos);
            } finally {
                for(i = count; i > 0; --i) {
                    this.sync.reacquire();
                }

            }

            return timedOut;
        }
    }

    public boolean awaitUntil(Date date) throws InterruptedException {
        if(date == null) {
            throw new NullPointerException();
        } else {
            // Turns the deadline into remaining milliseconds: a deadline 1500 ms ahead calls
            // awaitNanos(1500, MILLIS), and a past deadline gives a negative value.
            return this.awaitNanos(date.getTime() - System.currentTimeMillis(), TimeScale.MILLIS);
        }
    }

    public void signal() {
        if(!this.sync.isHeldExclusively()) {
            throw new IllegalMonitorStateException();
        } else {
            // Skip waiters that can no longer be released (e.g. already timed out).
            ThreadMonitor monitor;
            do {
                monitor = this.waiters.poll();
                if(monitor == null) {
                    return;
                }
            } while(!monitor.release(syncInstance));

        }
    }

    public void signalAll() {
        if(!this.sync.isHeldExclusively()) {
            throw new IllegalMonitorStateException();
        } else {
            ThreadMonitor monitor;
            // Every queued monitor is released, whatever release returns.
            while((monitor = this.waiters.poll()) != null) {
                monitor.release(syncInstance);
            }

        }
    }

    /**
     * Returns whether any thread is queued on this condition; the caller must hold the lock
     * exclusively.
     */
    protected boolean isHeldExclusively() {
        if(!this.sync.isHeldExclusively()) {
            throw new IllegalMonitorStateException();
        } else {
            return this.waiters.hasWaiters();
        }
    }

    /**
     * Returns the number of threads queued on this condition.
     */
    protected int getHoldCount() {
        if(!this.sync.isHeldExclusively()) {
            throw new IllegalMonitorStateException();
        } else {
            return this.waiters.countWaiters();
        }
    }

    protected Collection getWaiters() {
        if(!this.sync.isHeldExclusively()) {
            throw new IllegalMonitorStateException();
        } else {
            return this.waiters.getWaiters();
        }
    }
}
