/*
 * List iterator wrapper in which navigation and removal pass straight through and only set and add
 * route the value through CollectionUtil.checkedValue with the element type. CheckedList returns
 * one from both of its listIterator methods.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;

@SuppressWarnings({"unchecked"})
class CheckedListIterator<E> implements ListIterator<E> {
	
	private final ListIterator<E> delegate;
	private final Class<E> type;

	public CheckedListIterator(ListIterator<E> delegate, Class<E> type) {
		this.delegate = delegate;
		this.type = type;
	}
	
	@Override
	public boolean hasNext() {
		return delegate.hasNext();
	}

	@Override
	public E next() {
		return delegate.next();
	}

	@Override
	public void remove() {
		delegate.remove();
	}

	@Override
	public boolean hasPrevious() {
		return delegate.hasPrevious();
	}

	@Override
	public E previous() {
		return delegate.previous();
	}

	@Override
	public int nextIndex() {
		return delegate.nextIndex();
	}

	@Override
	public int previousIndex() {
		return delegate.previousIndex();
	}

	@Override
	public void set(E e) {
		// The delegate receives what checkedValue returns, not e itself.
		delegate.set(CollectionUtil.checkedValue(e, type));
	}

	@Override
	public void add(E e) {
		delegate.add(CollectionUtil.checkedValue(e, type));
	}
}
