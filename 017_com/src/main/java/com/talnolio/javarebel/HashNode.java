/*
 * Hash chain entry whose key, hash and next link are fixed at construction; only the volatile
 * value can change.
 */
package com.talnolio.javarebel;

final class HashNode {
	final Object key;
	final int hash;
	volatile Object value;
	final HashNode next;

	HashNode(Object key, int hash, HashNode next, Object value) {
		this.key = key;
		this.hash = hash;
		this.next = next;
		this.value = value;
	}

	static final HashNode[] newArray(int size) {
		return new HashNode[size];
	}
}
