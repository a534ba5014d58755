/*
 * Per-class store of MemberEntry values looked up by member name, descriptor and int tag.
 */
package com.talnolio.jrebelbase.meta;

public interface ClassCache {

	public abstract Class<?> getOwnerClass();

	public abstract MemberEntry lookupEntry(String name, String descriptor, int tag);

	public abstract void storeEntry(String name, String descriptor, int tag,
			MemberEntry entry);

}
