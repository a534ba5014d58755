/*
 * Lets callers borrow a ByteSeq for a requested capacity and hand it back afterwards.
 */
package com.talnolio.javarebel;

public interface BufferPool {
	ByteSeq borrow(int capacity);
	void giveBack(ByteSeq buf);
}
