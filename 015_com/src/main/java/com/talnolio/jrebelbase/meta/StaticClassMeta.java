/*
 * Meta whose runtime and latest class are both simply the type it was built with.
 */
package com.talnolio.jrebelbase.meta;

public class StaticClassMeta extends ClassMeta {

	StaticClassMeta(Class<?> type) {
		super(type, null);
	}

	@Override
	public Class<?> getRuntimeClass() {
		return type;
	}

	@Override
	public Class<?> getLatestClass() {
		return type;
	}

}
