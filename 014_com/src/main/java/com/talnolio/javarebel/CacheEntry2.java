/*
 * Offset and length of one entry in the class cache bytes file.
 */
package com.talnolio.javarebel;

class CacheEntry2 {
	long offset;
	int length;
	
	CacheEntry2(long offset, int length) {
		this.offset = offset;
		this.length = length;
	}
}
