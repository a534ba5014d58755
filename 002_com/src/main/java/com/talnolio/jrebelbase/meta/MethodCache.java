/*
 * Lazily fills one MethodAccessor2 proxy per index for type as bound to currentType, sized by the
 * field count of type's class info. ReloadableClassMeta replaces the whole cache once currentType
 * is reloaded.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.FieldAccessorFactory;
import com.talnolio.jrebelbase.facade.MethodAccessor2;

import java.util.concurrent.atomic.AtomicReferenceArray;

class MethodCache {
	final Class<?> type;
	final Class<?> currentType;
	final AtomicReferenceArray<MethodAccessor2> cache;
	
	MethodCache(Class<?> type, Class<?> currentType) {
		this.type = type;
		this.currentType = currentType;
		this.cache = new AtomicReferenceArray<MethodAccessor2>(ClassChange.getClassInfo(type).getFields().getFieldCount());
	}
	
	MethodAccessor2 get(int index) {
		// Racing first calls may each create a proxy; the last one set is stored.
		MethodAccessor2 accessor = cache.get(index);
		if (accessor == null) {
			accessor = FieldAccessorFactory.createProxy(type, currentType, index);
			cache.set(index, accessor);
		}
		return accessor;
	}
}
