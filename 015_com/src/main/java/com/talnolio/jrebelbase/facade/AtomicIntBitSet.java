package com.talnolio.jrebelbase.facade;

import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Atomic bit set stored in 32-bit words.
 */
class AtomicIntBitSet implements BitFlags {
    /** Words of the bit set. */
    private final AtomicIntegerArray bits;
    
    /**
     * A word with all bits set.
     */
    private static final int ALL_ONES = -1;

    /**
     * Creates a bitset of <code>nbits</code> with either 
     * no bit set or set all bits.
     * 
     * @param nbits the size of bitset
     * @param setAll should it be all bits set or not
     */
    public AtomicIntBitSet(int nbits, boolean setAll) {
        // Determine smallest number of 32-bit words that accommodate nbits
        int size = (nbits + 31) / 32;
        // nbits 40 gives (40 + 31) / 32 = 2 words. nbits 0 gives no words, so hasAny is false and
        // hasAll is true.
        this.bits = new AtomicIntegerArray(size);
        if (setAll) {
            for (int i = 0; i < this.bits.length(); i++) {
                // Java masks an int shift to its low 5 bits. For nbits 40, (1 << 40) - 1 equals (1
                // << 8) - 1 = 0xFF, setting only the 8 bits used in the last word.
                int set = i == this.bits.length() - 1 && (nbits & 31) != 0
                        ? (1 << nbits) - 1
                        : AtomicIntBitSet.ALL_ONES;
                this.bits.set(i, set);
            }
        }
    }

    /**
     * Tells whether bitset has at least single
     * bit set.
     * 
     * @return <code>true</code> if at least single bit is set
     */
    @Override
    public boolean hasAny() {
        for (int i = 0; i < this.bits.length(); i++) {
            int line = this.bits.get(i);
            if (line != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether all of the first <code>pos</code> bits are set.
     * 
     * @param pos number of bits to test
     * @return <code>true</code> if all bits below
     *          <code>pos</code> are set
     */
    @Override
    public boolean hasAll(int pos) {
        for (int i = 0; i < this.bits.length(); i++) {
            int line = this.bits.get(i);
            // The last word must match the low-bit mask exactly. For pos 40 it must equal 0xFF, so
            // any padding bit set makes the result false.
            if (i == this.bits.length() - 1 && (pos & 31) != 0) {
                int set = (1 << pos) - 1;
                if (line != set) {
                    return false;
                }
            } else if (line != AtomicIntBitSet.ALL_ONES) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether bit at <code>index</code> is set.
     * 
     * @param index bit position to check 
     * @return <code>true</code> is set
     */
    @Override
    public boolean get(int index) {
        // Shift by log2(32) = 5, then do & with above calculated index
        return (this.bits.get(index >>> 5) & (1 << index)) != 0;
    }

    /**
     * Sets or clears a bit atomically, retrying until the update succeeds.
     * 
     * @param index bit position to set
     * @param value the value of set bit
     */
    @Override
    public void set(int index, boolean value) {
        
        int j = index >>> 5;
        // The shift uses index & 31 within word index >>> 5. A negative index picks an
        // out-of-range word and throws.
        int b = 1 << index;
        
        // Optimistically spin till completion
        while (true) {
            // The word is re-read on every attempt. A failed compareAndSet means another thread
            // changed it, so the new bit is recomputed from the fresh value.
            int current = this.bits.get(j);
            
            int next = current;
            if (value) {
                next |= b;
            } else {
                next &= ~b;
            }
            
            // Nothing to do
            if (current == next) {
                break;
            }
            
            // Win CAS to complete
            if (this.bits.compareAndSet(j, current, next)) {
                break;
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Every bit of every word is listed, including padding bits above nbits.
        int len = this.bits.length() * 32;
        StringBuilder sb = new StringBuilder("[");
        
        for (int i = 0; i < len; i++) {
            sb.append(get(i));
            if (i != len - 1) {
                sb.append(", ");
            }
        }
        
        sb.append("]");
        return sb.toString();
    }
}
