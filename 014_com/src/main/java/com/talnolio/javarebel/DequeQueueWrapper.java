/*
 * Queue view over a Deque in which every insert and every removal works at the head, so the queue
 * is last in, first out: offer(1), offer(2) and then poll() returns 2. Queries, bulk removals,
 * iteration and toString go straight to the deque, and iteration runs from the head, newest
 * element first.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

@SuppressWarnings({"unchecked"})
class DequeQueueWrapper<E> extends AbstractQueue<E> implements Serializable {
	
	private static final long serialVersionUID = 1802017725587941708L;

	// Serialized together with the wrapper, so serialization only succeeds when the deque itself
	// is serializable.
	private final Deque<E> deque;

	DequeQueueWrapper(Deque<E> deque) {
		this.deque = deque;
	}
	
	@Override
	public Iterator<E> iterator() {
          return deque.iterator();
        }

	@Override
	public int size() {
          return deque.size();
        }


	@Override
	public boolean offer(E e) {
          // Returns false when a capacity-bounded deque has no room.
          return deque.offerFirst(e);
        }

	@Override
	public E peek() {
          return deque.peekFirst();
        }

	@Override
	public E poll() {
          return deque.pollFirst();
        }
	
	@Override
	public boolean add(E element) {
          // push also adds at the head, but it throws instead of returning false when there is no
          // space, so add reports true whenever it returns.
          deque.push(element);
          return true;
        }

	@Override
	public void clear() {
          deque.clear();
        }

	@Override
	public E element() {
          // On an empty deque, getFirst and pop throw NoSuchElementException, while peek and poll
          // return null.
          return deque.getFirst();
        }

	@Override
	public E remove() {
          return deque.pop();
        }
	@Override
	public boolean contains(Object o) {
          return deque.contains(o);
        }

	@Override
	public boolean containsAll(Collection<?> c) {
           return deque.containsAll(c);
        }

	@Override
	public boolean isEmpty() {
		return deque.isEmpty();
	}

	@Override
	public boolean remove(Object o) {
		return deque.remove(o);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return deque.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return deque.retainAll(c);
	}

	@Override
	public Object[] toArray() {
		return deque.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return deque.toArray(a);
	}
	
	@Override
	public String toString() {
            return deque.toString();
        }
}
