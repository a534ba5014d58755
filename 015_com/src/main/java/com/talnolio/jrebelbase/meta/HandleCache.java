/*
 * Lazily fills a table of method handle entries for one origin/current class pair. The table is
 * sized from the origin class's handle table. Each slot is created by MethodHandleFactory on its
 * first get and then reused.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.javarebel.MethodHandleFactory;
import com.talnolio.jrebelbase.facade.MethodHandleEntry;

import java.util.concurrent.atomic.AtomicReferenceArray;

class HandleCache {
  final Class<?> origin;
  final Class<?> current;
  final AtomicReferenceArray<MethodHandleEntry> handles;

  HandleCache(Class<?> origin, Class<?> current) {
    this.origin = origin;
    this.current = current;
    this.handles = new AtomicReferenceArray<MethodHandleEntry>(DependencyInfo.forClass(origin).getHandleTable().size());
  }

  /**
   * Index i must be below the handle table size fixed at construction, or the array access throws.
   */
  MethodHandleEntry get(int i) {
    MethodHandleEntry entry = handles.get(i);
    if (entry == null) {
      entry = MethodHandleFactory.create(origin, current, i);
      handles.set(i, entry);
    }
    return entry;
  }
}
