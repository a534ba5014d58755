/*
 * Thread-local holder of one CounterState per thread, created on first access through
 * initialValue. It offers increment, decrement, and a stack-based save and restore of the count.
 */
package com.talnolio.javarebel;

class CounterLocal extends ThreadLocal {

	protected CounterState createState() {
		return new CounterState();
	}

	public CounterState currentState() {
		return (CounterState) this.get();
	}

	public void increment() {
		this.currentState().count++;
	}

	public void decrement() {
		this.currentState().count--;
	}

	public boolean isPositive() {
		return this.currentState().count > 0;
	}

	public void restore() {
		CounterState state = this.currentState();
		// save and restore must be paired, and the count must be back at zero in between: save at
		// 2, then enter and exit, then restore gives 2 again.
		if (state.savedCounts.isEmpty()) throw new IllegalStateException("Cannot restore monitor counter, no saved counters");
		if (state.count != 0) throw new IllegalStateException("Counter is expected to be 0 but is: " + this.currentState().count);
		state.count = state.savedCounts.remove(state.savedCounts.size() - 1).intValue();
	}

	public void save() {
		CounterState state = this.currentState();
		state.savedCounts.add(Integer.valueOf(state.count));
		state.count = 0;
	}

	protected Object initialValue() {
		return this.createState();
	}
}
