/*
 * HashMap-backed ClassCache keyed by MemberKey, so lookups and stores use only name and descriptor
 * and ignore the tag. Two tags with the same name and descriptor share one slot. Both methods lock
 * the cache instance.
 */
package com.talnolio.jrebelbase.meta;

import java.util.HashMap;
import java.util.Map;

class MethodCache implements ClassCache {

	private final Class<?> type;
	private final Map<MemberKey, MemberEntry> entries = new HashMap<MemberKey, MemberEntry>();

	public MethodCache(Class<?> type) {
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.talnolio.jrebelbase.meta.ClassCache#getOwnerClass()
	 */
	@Override
	public Class<?> getOwnerClass() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.talnolio.jrebelbase.meta.ClassCache#lookupEntry(java.lang.String, java.lang.String, int)
	 */
	@Override
	public synchronized MemberEntry lookupEntry(String name, String descriptor, int tag) {
		// Returns null when nothing was stored for this name and descriptor.
		return entries.get(new MemberKey(name, descriptor));
	}

	/* (non-Javadoc)
	 * @see com.talnolio.jrebelbase.meta.ClassCache#storeEntry(java.lang.String, java.lang.String, int, com.talnolio.jrebelbase.meta.MemberEntry)
	 */
	@Override
	public synchronized void storeEntry(String name, String descriptor, int tag, MemberEntry entry) {
		// A second store for the same name and descriptor replaces the earlier entry.
		entries.put(new MemberKey(name, descriptor), entry);
	}

}
