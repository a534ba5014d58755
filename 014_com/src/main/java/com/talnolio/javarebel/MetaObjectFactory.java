/*
 * Produces a MetaState for a class and caches it until the cached module class has been reloaded.
 * Each rebuild finds the module for the class's origin name in the committed change set, maps the
 * class into it, and allocates one value slot per method info.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

public class MetaObjectFactory {
	private final Class<?> targetClass;
	private MetaState cached;
	
	public static MetaObjectFactory of(Class<?> clazz) {
		return new MetaObjectFactory(clazz);
	}
	
	private MetaObjectFactory(Class<?> clazz) {
		this.targetClass = clazz;
	}
	
	public MetaState get() {
		// A first call or a reload of the cached class triggers a rebuild; otherwise the same
		// MetaState is returned.
		if (cached == null || GetDefiningClass.isReloaded(cached.moduleClass)) {
			Module module = cached != null ? cached.module : ReloadRegistry.getDefiningModule(targetClass);

			// The first module lookup only checks that a module exists; its value is replaced
			// below.
			if (module == null) {
				throw new IllegalStateException("meta object created from " + targetClass + " (" + targetClass.getClassLoader().getClass() + "@"
						+ Integer.toHexString(System.identityHashCode(targetClass.getClassLoader())) + ") without reload moudle");
			}
			
			module = ReloadRegistry.findModuleForName(ReloadRegistry.getCommittedChangeSet().getClassName(VersionResolver.getOriginClass(targetClass)));
			Class<?> reloadedClass = module.mapClass(targetClass);

			int valuesCount = MethodInfos.forClass(targetClass).size();
			cached = new MetaState(module, reloadedClass, new Object[valuesCount]);
		}
		
		return cached;
	}
}
