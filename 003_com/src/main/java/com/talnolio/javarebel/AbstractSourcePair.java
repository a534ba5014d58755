/*
 * Holds two field elements of a curve and treats the pair as a value. Equality and hashing compare
 * the two elements, and a pair whose elements are both null equals only another such pair.
 * Subclasses supply the byte encoding through toBytes.
 */
package com.talnolio.javarebel;

/**
 * Two field elements on a curve; both being null marks the empty pair.
 */
public abstract class AbstractSourcePair {

	static FieldEncodingHelper encodingHelper = new FieldEncodingHelper();

	AbstractCurve curve;

	ECFieldElement first;
	ECFieldElement second;
	protected LiveMarker marker = null;
	protected CacheInfo cache = null;
	protected boolean cached;

	protected AbstractSourcePair(AbstractCurve curve, ECFieldElement first, ECFieldElement second) {
		this.curve = curve;
		this.first = first;
		this.second = second;
	}
	
	public ECFieldElement getFirst() {
		return first;
	}
	public ECFieldElement getSecond() {
		return second;
	}

	public boolean isEmpty() {
		// A pair is empty only when both elements are null; a pair with just one null element is
		// not empty.
		return first == null && second == null;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof AbstractSourcePair)) {
			return false;
		}

		AbstractSourcePair other = (AbstractSourcePair) obj;

		if (isEmpty()) {
			return other.isEmpty();
		}
		return first.equals(other.first) && second.equals(other.second);
	}

	public int hashCode() {
		if (isEmpty()) {
			return 0;
		}
		// XOR of the two element hashes, so swapping first and second gives the same hash, while
		// equals still tells the two orders apart.
		return first.hashCode() ^ second.hashCode();
	}

	public abstract byte[] toBytes();

}
