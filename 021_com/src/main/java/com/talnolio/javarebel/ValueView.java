package com.talnolio.javarebel;

public final class ValueView extends HashtableEnumerator {
	
	protected ValueView(ConcurrentTable map) {
		super(map);
	}
	
	/**
	 * Each step of the enumeration yields the held value instead of a key.
	 */
	protected final Object entry() {
		return nextValue;
	}
}
