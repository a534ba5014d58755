/*
 * Walks a HashTable's nodes array, yielding each non-null slot through an EntryMapper and allowing
 * one remove per next. It records table.modCount at construction and throws
 * ConcurrentModificationException if the table changes other than through this iterator's own
 * remove.
 */
package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

class HashIterator<E, KT, VT> implements Iterator<E> {
	private int index = 0;
	private int lastReturned = 0;   // previous index
	final HashTable<KT, VT> table;
	int expectedModCount;
	final EntryMapper<E, KT, VT> mapper;
	boolean canRemove = false;

	HashIterator(EntryMapper<E, KT, VT> mapper, HashTable<KT, VT> table) {
		this.table = table;
		this.mapper = mapper;
		expectedModCount = table.modCount;
	}

	/**
	 * Skips empty slots, stepping by 2 so only even indexes are visited; repeated calls without
	 * next leave index on the same occupied slot.
	 */
	public boolean hasNext() {
		while (index < table.nodes.length) {
			if (table.nodes[index] != null) {
				return true;
			}
			index += 2;
		}
		return false;
	}

	void checkForComodification() throws ConcurrentModificationException {
		if (expectedModCount != table.modCount) {
			throw new ConcurrentModificationException();
		}
	}

	public E next() {
		checkForComodification();
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		MapEntryView node = table.nodeAt(index);
		lastReturned = index;
		index += 2;   // skip to next slot
		canRemove = true;
		return mapper.toEntry(node);
	}

	public void remove() {
		checkForComodification();
		if (!canRemove) {
			throw new IllegalStateException();
		}
		canRemove = false;
		table.remove(table.nodes[lastReturned]);
		// Rewinding to the removed slot makes the next hasNext scan start there again rather than
		// past it.
		index = lastReturned;
		expectedModCount++;   // we've just updated table.modCount
	}
}
