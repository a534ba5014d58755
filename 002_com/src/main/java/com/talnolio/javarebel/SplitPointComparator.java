/*
 * Orders BlockSequence candidates by zeros descending, then by start ascending; for example, zeros
 * 300 comes before 200, and with equal zeros, start 4 comes before start 9.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class SplitPointComparator implements Comparator {
	
	final MethodSplitter owner;
	
	SplitPointComparator(MethodSplitter owner) {
		this.owner = owner;
	}

	public int compareSplitPoints(
			BlockSequence sk1,
			BlockSequence sk2) {
		int sc = sk2.zeros - sk1.zeros;
		if (sc != 0) return sc;
		if (sk1.start > sk2.start) return 1;
		if (sk1.start < sk2.start) return -1;
		return 0;
	}
		
	@Override
	public int compare(Object o1, Object o2) {
		return compareSplitPoints((BlockSequence) o1, (BlockSequence) o2);
	}
}
