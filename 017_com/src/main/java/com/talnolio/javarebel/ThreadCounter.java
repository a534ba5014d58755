/*
 * Per-thread nesting counter: enter, exit and the By methods change only the calling thread's
 * count, and isActive reports whether it is positive. save and restore set the count aside around
 * a nested scope.
 */
package com.talnolio.javarebel;

public class ThreadCounter {

	private final CounterLocal counter;

	public ThreadCounter() {
		this.counter = new CounterLocal();
	}

	public void enter() {
		counter.increment();
	}

	public void exit() {
		counter.decrement();
	}

	public boolean isActive() {
		return counter.isPositive();
	}

	public int getCount() {
		return counter.currentState().count;
	}

	public void increaseBy(int count) {
		counter.currentState().count += count;
	}

	public void decreaseBy(int count) {
		counter.currentState().count -= count;
	}

	public void restore() {
		counter.restore();
	}

	public void save() {
		counter.save();
	}

}
