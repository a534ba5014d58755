/*
 * Shared state for ArrayRedirector. referenceMap finds a slice's VersionedRef, and slicesByArray
 * holds each backing array's slices by module. The two queues report collected keys and slices to
 * collect.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.Map;

class ArrayRegistry {
    final static Map<VersionedRef,VersionedRef>          referenceMap = Collections.synchronizedMap(new DefaultHashMap<VersionedRef,VersionedRef>());
    final static Map<WeakArrayKey, DefaultHashMap<Module, VersionedRef>> slicesByArray = Collections.synchronizedMap(new DefaultHashMap<WeakArrayKey,DefaultHashMap<Module, VersionedRef>>());
    final static ReferenceQueue<Object[]>                    keyQueue     = new ReferenceQueue<Object[]>(); // cleared from slicesByArray
    final static ReferenceQueue<Object[]>                    valueQueue   = new ReferenceQueue<Object[]>(); // cleared from referenceMap
}
