package com.talnolio.jrebelbase.facade;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Atomic bit set of up to 64 bits held in a single long.
 */
class AtomicLongBitSet implements BitFlags {
    
    /** Everything is set on a long. */
    private static final long ALL_BITS = -1L;
    
    /** Length of a long in bits. */
    private static final int WIDTH = 64;
    
    /** Our bit holding state.*/
    private volatile long         state;

    /** State updater (CAS assist).*/
    private static final AtomicLongFieldUpdater<AtomicLongBitSet> STATE_UPDATER;
    
    static {
        STATE_UPDATER = AtomicLongFieldUpdater.newUpdater(AtomicLongBitSet.class, "state");
    }
    
    /**
     * Constructor.
     * @param width the size of the bit flags
     * @param initialSet whether the first <code>width</code> bits start set
     */
    public AtomicLongBitSet(int width, boolean initialSet) {
        if (initialSet) {
            // Bits at or above width are never set initially. hasAll depends on this.
            this.state = maskOf(width);
        }
    }
    
    private static long maskOf(int width) {
        // Width 64 needs special handling. A long shift uses only the low 6 bits, so 1L << 64 is 1
        // and (1L << 64) - 1 would be 0.
        return width == WIDTH ? ALL_BITS : (1L << width) - 1;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasAny() {
        return this.state != 0;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean hasAll(int width) {
        // This is an exact match: any bit at or above width makes it false.
        return this.state == maskOf(width);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean get(int index) {
        // The index is taken modulo 64 by the shift.
        return (this.state & (1L << index)) != 0;
    }
    
    /** {@inheritDoc} */
    @Override
    public void set(int index, boolean value) {
        spin : while (true) {
            // The state is read fresh on each pass. A lost compareAndSet recomputes from the newer
            // value.
            long s = this.state;
            long n = s;
            long b = 1L << index;
            if (value) {
                n |= b;
            } else {
                n &= ~b;
            }
            
            // Optimizations for repeat values
            if (s == n) {
                return;
            }
            
            // Retry until the CAS succeeds
            if (STATE_UPDATER.compareAndSet(this, s, n)) {
                return;
            }
            
            // Otherwise try again
            continue spin;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < WIDTH; i++) {
            sb.append(get(i));
            if (i != WIDTH - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
