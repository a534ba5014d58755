package com.talnolio.javarebel;

/**
 * A byte block whose equality is decided by its content.
 */
public class ByteBlockString extends ByteBlock implements ByteComparable {

	public ByteBlockString(String s) {
		super(s);
	}

	public ByteBlockString(byte[] buffer, int position, int limit, int capacity) {
		super(buffer, position, limit, capacity);
	}

	/**
	 * Equality is decided by content. Only a ByteSource can be equal.
	 */
	public boolean equals(Object other){
		return other instanceof ByteSource && sameContent((ByteSource)other);
	}
	
}
