/*
 * Adapts a collection to Enumeration through a single iterator taken at construction, so it
 * enumerates once and cannot be restarted.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

final class IteratorEnumeration implements Enumeration {
	
	final Collection collection;
	
	Iterator iterator;
	
	IteratorEnumeration(Collection collection) {
		this.collection = collection;
		// The iterator is created here, so nextElement past the end fails as that iterator's next
		// does.
		this.iterator = collection.iterator();
	}
	
	@Override
	public boolean hasMoreElements() {
		return iterator.hasNext();
	}
	
	@Override
	public Object nextElement() {
		return iterator.next();
	}
}
