/*
 * Holds two synchronized maps and two reference queues shared by the package for weak references
 * to arrays. Map keys are ArrayWeakRef objects, which match by the referenced array's identity
 * through their stored hash and equals.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.Map;

/**
 * Shared maps and reference queues for versioned array references.
 *
 */
class CacheRegistry {
    @SuppressWarnings("rawtypes")
    static final Map<VersionedRef, VersionedRef> instanceCache = Collections.synchronizedMap(new HashMap());

    @SuppressWarnings("rawtypes")
	static final Map<ArrayWeakRef, HashMap<ReloadModule, VersionedRef>> classCache = Collections.synchronizedMap(new HashMap());

    static final ReferenceQueue<Object[]> instanceQueue = new ReferenceQueue<Object[]>();
    static final ReferenceQueue<Object[]> classQueue = new ReferenceQueue<Object[]>();
}
