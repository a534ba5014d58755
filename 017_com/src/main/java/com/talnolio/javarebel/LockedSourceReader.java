/*
 * Advances over the nodes of a LockingDeque, holding the deque's lock while reading the successor
 * node and its item.
 */
package com.talnolio.javarebel;

class LockedSourceReader extends SourceBase {

	private LockedSourceReader(LockingDeque source) {
		super(source);
		this.source = source;
	}

	private final LockingDeque source;

	void refresh() {
		final LockHandle l = LockingDeque.lockOf(source);
		l.lock();
		try {
			// Starts at the first node when no node is current, otherwise moves to the successor;
			// when no node results, the item is null.
			this.next = next == null ? LockingDeque.firstNodeOf(source) : next.next;
			this.nextItem = next == null ? null : next.item;
		} finally {
			l.unlock();
		}
	}

}
