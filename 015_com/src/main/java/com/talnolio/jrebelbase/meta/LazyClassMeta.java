/*
 * Meta whose runtime and original class are both its own type. Its MethodCache is created on the
 * first getCache call and reused afterwards.
 */
package com.talnolio.jrebelbase.meta;

/**
 * Meta class that creates its method cache lazily.
 */
public class LazyClassMeta extends BaseClassMeta {

	private ClassCache cache;

	LazyClassMeta(Class<?> type) {
		super(type, null);
	}

	@Override
	public ClassCache getCache() {
		if (cache == null) {
			cache = new MethodCache(type);
		}
		return cache;
	}

	@Override
	public Class<?> getRuntimeClass() {
		return type;
	}

	@Override
	public Class<?> getOriginalClass() {
		return type;
	}

}
