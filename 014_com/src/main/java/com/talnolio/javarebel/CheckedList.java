/*
 * List view whose positional writes, list iterators and sublists route elements through
 * CollectionUtil.checkedValue with the element type, while reads, removals, searches and equality
 * go straight to the wrapped list. It keeps its own List-typed reference beside the one passed to
 * CheckedCollection so that it can make positional calls.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

@SuppressWarnings({"unchecked"})
class CheckedList<E> extends CheckedCollection<E> implements List<E> {
	
	private static final long serialVersionUID = 65247728283967356L;

	final List<E> delegate;

	public CheckedList(List<E> delegate, Class<E> type) {
		super(delegate, type);
		this.delegate = delegate;
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		// The argument is copied to an array once, so the elements checked are exactly the ones
		// added, even if c changes afterwards.
		Object[] elements = c.toArray();
		for (Object o : elements) {
			CollectionUtil.checkedValue(o, type);
		}
		return delegate.addAll(index, java.util.Arrays.asList(elements));
	}

	@Override
	public E get(int index) {
		return delegate.get(index);
	}

	@Override
	public E set(int index, E element) {
		return delegate.set(index, CollectionUtil.checkedValue(element, type));
	}

	@Override
	public void add(int index, E element) {
		delegate.add(index, CollectionUtil.checkedValue(element, type));
	}

	@Override
	public E remove(int index) {
		return delegate.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return delegate.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return delegate.lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		// Wrapped so that set and add through the iterator are checked as well.
		return new CheckedListIterator<>(delegate.listIterator(), type);
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return new CheckedListIterator<>(delegate.listIterator(index), type);
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		// The sublist is wrapped again, so writes through the view stay checked.
		return CollectionUtil.checkedList(delegate.subList(fromIndex, toIndex), type);
	}
	
	@Override
	public boolean equals(Object o) {
		// Delegating equality makes this list equal to any List with the same elements in the same
		// order, and hashCode agrees with that.
		return delegate.equals(o);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}
}
