package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * IteratorChain is an Iterator implementation that chains together
 * other iterators. The Iterators are processed in order, and no
 * buffering of iterated objects is performed.
 *
 */
public class IteratorChain implements Iterator {

    /** The chain of iterators. */
    protected final List iterators = new ArrayList();
    /** The index of the current iterator. */
    protected int index = 0;
    /** The current iterator */
    protected Iterator currentIterator = null;
    /** The last used iterator */
    protected Iterator lastIterator = null;
    /** Whether a method of the Iterator interface has been used yet. */
    protected boolean chainUsed = false;

    /**
     * Add another Iterator to the end of the IteratorChain. Note that
     * once this chain is started, no additional iterators can be added.
     *
     * @param iterator Iterator to added.
     * @exception UnsupportedOperationException thrown if iteration has started already.
     */
    public void addIterator(final Iterator iterator) {
        // The started check comes first, so adding after iteration starts fails even for a null
        // iterator.
        assertNotStarted();
        if (iterator == null) {
            throw new NullPointerException("Iterator must not be null");
        }
        iterators.add(iterator);
    }

    /**
     * Checks to see if iteration has started and throws an
     * UnsupportedOperationException if it has.
     */
    private void assertNotStarted() {
        if (chainUsed) {
            throw new UnsupportedOperationException("IteratorChain cannot be changed after the first use of a method from the Iterator interface");
        }
    }

    /** Records that this chain has been used. */
    private void markStarted() {
        // Once set, this is never cleared, so the chain cannot be extended after any hasNext, next
        // or remove call.
        if (chainUsed == false) {
            chainUsed = true;
        }
    }

    /** Update the current iterator. */
    protected void updateCurrent() {
        // The first iterator is chosen lazily. An empty chain uses the shared empty iterator.
        if (currentIterator == null) {
            if (iterators.isEmpty()) {
                currentIterator = EmptyIterator.iterator;
            } else {
                currentIterator = (Iterator) iterators.get(0);
            }
            // set last used iterator here, in case the user calls remove
            // before calling hasNext() or next() (although they shouldn't)
            lastIterator = currentIterator;
        }

        // Exhausted iterators are skipped, but the loop stops at the last one. index therefore
        // stays in range, and an exhausted chain delegates next() to the last iterator.
        while (currentIterator.hasNext() == false && index < iterators.size() - 1) {
            index++;
            currentIterator = (Iterator) iterators.get(index);
        }
    }

    // Iterator interface
    //-------------------------------------------------------------------------

    /**
     * Return true if any Iterator in the IteratorChain has a remaining element.
     */
    public boolean hasNext() {
        markStarted();
        updateCurrent();
        // This records which iterator answered, so remove acts on that iterator.
        lastIterator = currentIterator;
        return currentIterator.hasNext();
    }

    /**
     * Returns the next Object of the current Iterator
     * @exception NoSuchElementException if all the Iterators are exhausted
     */
    public Object next() {
        markStarted();
        updateCurrent();
        lastIterator = currentIterator;
        return currentIterator.next();
    }

    /**
     * Removes from the underlying collection the last element
     * returned by the Iterator.
     */
    public void remove() {
        markStarted();
        // A remove before any hasNext or next call still sets up the current and last iterators
        // first.
        if (currentIterator == null) {
            updateCurrent();
        }
        lastIterator.remove();
    }
}
