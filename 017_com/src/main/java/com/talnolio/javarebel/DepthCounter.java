/*
 * Integer counter holding one thread's nesting depth; increment and decrement return the value
 * before the change, while addCount and subtractCount return the new one, so from 2, increment
 * returns 2.
 */
package com.talnolio.javarebel;

/**
 * Mutable nesting counter kept per thread.
 */
class DepthCounter {
	private int count = 0;

	private DepthCounter() {
	}

	DepthCounter(ReflectionDepthLocal ignored) {
		this();
	}

	static int getCount(DepthCounter counter) {
		return counter.count;
	}

	static int increment(DepthCounter counter) {
		return counter.count++;
	}

	static int decrement(DepthCounter counter) {
		return counter.count--;
	}

	static int addCount(DepthCounter counter, int c) {
		return counter.count += c;
	}

	static int subtractCount(DepthCounter counter, int c) {
		return counter.count -= c;
	}
}
