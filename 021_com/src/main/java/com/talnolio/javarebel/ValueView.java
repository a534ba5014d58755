/*
 * Iterator over a SegmentedHashMap whose current element is the inherited currentValue.
 */
package com.talnolio.javarebel;

public final class ValueView extends EntryIterator {
	
	protected ValueView(SegmentedHashMap map) {
		super(map);
	}
	
	protected final Object currentEntry() {
		return currentValue;
	}
}
