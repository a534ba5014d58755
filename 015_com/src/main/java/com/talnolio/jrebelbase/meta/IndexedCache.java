/*
 * Holds the class a reloadable class resolved to, together with its changeset. It also holds a
 * fixed number of call-site cache slots addressed by index.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.reload.Changeset;

import java.util.concurrent.atomic.AtomicReferenceArray;

class IndexedCache implements ResolvedClass {
  final Changeset info;
  final Class<?> resolvedClass;
  private final AtomicReferenceArray<CallSiteEntry> cache;

  public IndexedCache(Changeset info, Class<?> resolvedClass, int slots) {
    this.info = info;
    this.resolvedClass = resolvedClass;
    // The slot count comes from the caller; ReloadableClassMeta passes its call-site table's slot
    // count, or 0 when the class has none.
    this.cache = new AtomicReferenceArray<CallSiteEntry>(slots);
  }

  @Override
  public Class<?> getResolvedClass() {
    return resolvedClass;
  }

  /**
   * Only index selects the slot; owner and name are not consulted.
   */
  @Override
  public CallSiteEntry getCache(String owner, String name, int index) {
    return cache.get(index);
  }

  @Override
  public void setCache(String owner, String name, int index, CallSiteEntry entry) {
    cache.set(index, entry);
  }
}
