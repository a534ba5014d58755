package org.zeroturnaround.javarebel.integration.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Iterates over two iterators.
 */
public class MergedSetIterator implements Iterator {

	/**
	 * Duplicates are decided by the comparator, not equals. Every returned element stays in the
	 * set.
	 */
	private final Set seen;
	private Object next = null;
	private Iterator first;
	private Iterator second;

	public MergedSetIterator(Iterator iter1, Iterator iter2, Comparator comp) {
		if (iter1 == null || iter2 == null || comp == null) {
			throw new IllegalArgumentException("Arguments cannot contain null values");
		}
		seen = new TreeSet(comp);

		this.first = iter1;
		this.second = iter2;
	}

	/**
	 * Checks if there are any more elements in all the iterators combined.
	 * 
	 * @return true if there are more elements
	 */
	public boolean hasNext() {
		// Check that next is not null because we set it only for non-duplicate elements
		if (next != null) {
			return true;
		}
		// The first iterator is drained before the second is read.
		return fetchIter(first) || fetchIter(second);
	}

	/**
	 * Returns the next element from all the combined iterators.
	 * 
	 * @return Object the next unique object
	 */
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Object temp = next;
		next = null;
		return temp;
	}

	private boolean fetchIter(Iterator iter) {
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (!seen.contains(obj)) {
				next = obj;
				// Marked as seen when fetched, so an element already returned from first is
				// skipped in second.
				seen.add(next);
				return true;
			}
		}
		return false;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
