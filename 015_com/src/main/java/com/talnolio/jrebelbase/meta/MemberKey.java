/*
 * Immutable map key made of a member name and descriptor, with the hash precomputed. The hash is
 * the sum of both hashes, so swapping name and descriptor collides without being equal.
 */
package com.talnolio.jrebelbase.meta;

class MemberKey {

	public final String name;
	public final String descriptor;
	public final int hash;

	public MemberKey(String name, String descriptor) {
		this.name = name;
		this.descriptor = descriptor;
		this.hash = name.hashCode() + descriptor.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		MemberKey other = (MemberKey) obj;
		return other.name.equals(name) && other.descriptor.equals(descriptor);
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
