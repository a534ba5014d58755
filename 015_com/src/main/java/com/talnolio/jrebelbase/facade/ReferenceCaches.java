/*
 * Shared static caches whose maps use weak identity keys, with one reference queue per cache for
 * collected arrays. classCache maps a WeakArrayKey to a per-module map of ArrayRefEntry values.
 * Collections.synchronizedMap synchronizes single calls only, so compound updates need a lock on
 * the map.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.reload.ReloadModule;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.Map;

class ReferenceCaches {
  static final Map<ArrayRefEntry, ArrayRefEntry> objectCache = Collections.synchronizedMap(new IdentityWeakMap<ArrayRefEntry, ArrayRefEntry>());
  static final Map<WeakArrayKey, IdentityWeakMap<ReloadModule, ArrayRefEntry>> classCache = Collections.synchronizedMap(new IdentityWeakMap<WeakArrayKey, IdentityWeakMap<ReloadModule, ArrayRefEntry>>());
  static final ReferenceQueue<Object[]> objectQueue = new ReferenceQueue<Object[]>();
  static final ReferenceQueue<Object[]> classQueue = new ReferenceQueue<Object[]>();
}
