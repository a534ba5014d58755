/*
 * Keeps up to 32 boolean flags packed into one volatile int. Reads take a plain snapshot of that
 * int. Writes loop on a compare-and-set through a field updater, so concurrent writers do not lose
 * each other's bits.
 */
package com.talnolio.jrebelbase.facade;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

class AtomicBitFlags implements BitFlags {
    private static final int FULL_MASK = 0xFFFFFFFF;

    private static final int BIT_COUNT = 32;

    private static final AtomicIntegerFieldUpdater<AtomicBitFlags> STATE_UPDATER = AtomicIntegerFieldUpdater
            .newUpdater(AtomicBitFlags.class, "state");

    private volatile int state;

    /**
     * When initial is false the state stays 0, so every flag starts cleared.
     */
    public AtomicBitFlags(int size, boolean initial) {
        if (initial) {
            this.state = maskOf(size);
        }
    }

    /**
     * Builds a mask of the low size bits, e.g. size 3 gives (1 << 3) - 1 = 7, binary 111. Size 32
     * is handled separately because a Java int shift uses only the low five bits: 1 << 32 equals
     * 1, which would give 0 instead of all ones.
     */
    private static int maskOf(int size) {
        return size == BIT_COUNT
                ? FULL_MASK
                : (1 << size) - 1;
    }

    @Override
    public boolean hasAny() {
        return state != 0;
    }

    @Override
    public boolean hasAll(int size) {
        return state == maskOf(size);
    }

    @Override
    public boolean get(int index) {
        return (state & (1 << index)) != 0;
    }

    @Override
    public void set(int index, boolean value) {
        int mask = 1 << index;

        // Retries until the bit already has the wanted value or the swap succeeds. A failed swap
        // means another thread changed the state in between, so the new state is recomputed from a
        // fresh read.
        while (true) {
            int oldState = state;
            int newState = value
                    ? oldState | mask
                    : oldState & ~mask;

            if (oldState == newState || STATE_UPDATER.compareAndSet(this, oldState, newState)) {
                break;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < BIT_COUNT; ++i) {
            sb.append(get(i));
            if (i != 31) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
