/*
 * Orders by key, then by value; index plays no part, so keys differing only in index compare as 0.
 */
package com.talnolio.javarebel;

final class SortKey implements Comparable {
	String key;
	int index;
	String value;
	
	SortKey(String key, int index, String value) {
		this.key = key;
		this.index = index;
		this.value = value;
	}
	
	public final int compareTo(Object obj) {
		SortKey other = (SortKey) obj;
		int i;
		if ((i = this.key.compareTo(other.key)) == 0) i = this.value.compareTo(other.value);
		return i;
	}
}
