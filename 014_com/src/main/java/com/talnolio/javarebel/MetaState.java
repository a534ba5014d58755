/*
 * Holds a module, the class mapped into it and a per-method values array, all in final fields.
 */
package com.talnolio.javarebel;

public class MetaState {
	public final Module module;
	public final Class<?> moduleClass;
	public final Object[] values;
	
	
	public MetaState(Module module, Class<?> moduleClass, Object[] values) {
		this.module = module;
		this.moduleClass = moduleClass;
		this.values = values;
	}
}
