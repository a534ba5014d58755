/*
 * Tracks one reloadable object across its replacements: the original it was created for, the
 * current and latest instances, a reference count and a lazily created lock. share gives current
 * the state already attached to obj, first creating one with obj in every role if obj has none.
 */
package com.talnolio.javarebel;

import java.util.concurrent.locks.ReentrantLock;

public final class SharedState {

    public static SharedState create(ReloadableObject current) {
        return new SharedState(current);
    }

    public static SharedState share(ReloadableObject obj, ReloadableObject current) {
        SharedState state = obj._jr$gShr();
        // Creating the state on obj first keeps obj as the original even when current is a newer
        // instance.
        if (state == null) {
            state = SharedState.create(obj);
            obj._jr$sShr(state);
        }
        current._jr$sShr(state);
        return state;
    }

    private final ReloadableObject original;
    private ReentrantLock lock;
    private ReloadableObject current;
    private ReloadableObject latest;
    private int refCount = 0;

    private SharedState(ReloadableObject current) {
        this.current = current;
        this.original = current;
        this.latest = current;
    }

    public ReloadableObject getCurrent() {
        return current;
    }

    public void setCurrent(ReloadableObject current) {
        this.current = current;
    }

    public ReloadableObject getOriginal() {
        return original;
    }

    public ReloadableObject getLatest() {
        return latest;
    }

    public void setLatest(ReloadableObject latest) {
        this.latest = latest;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    /**
     * Synchronized so concurrent first calls still end up with a single ReentrantLock per state.
     */
    public synchronized ReentrantLock getLock() {
        if (lock == null) {
            lock = new ReentrantLock();
        }
        return lock;
    }
}
