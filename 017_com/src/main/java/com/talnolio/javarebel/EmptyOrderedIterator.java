package com.talnolio.javarebel;

/**
 * Ordered iterator that is always empty.
 */
public class EmptyOrderedIterator extends AbstractEmptyIterator implements EmptyAwareIterator, OrderedIteratorExt {

    /** Singleton instance of the iterator. */
    public static final OrderedIteratorExt INSTANCE = new EmptyOrderedIterator();

    /**
     * Constructor.
     * Use the static instance instead.
     */
    protected EmptyOrderedIterator() {
    }

}
