package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * Provides an implementation of an empty iterator.
 *
 */
public class EmptyIterator extends AbstractEmptyIterator implements EmptyAwareIterator {
    /** Singleton instance of the iterator. */
    public static final EmptyAwareIterator INSTANCE = new EmptyIterator();
    /**
     * The singleton instance as an <tt>Iterator</tt>.
     */
    public static final Iterator iterator = INSTANCE;

    /**
     * Constructor.
     * Use the static instance instead.
     */
    protected EmptyIterator() {
    }

}
