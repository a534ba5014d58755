/*
 * Finds a class's bytes by choosing a lookup from what the runtime's resource source offers: the
 * cached resource when a native source exists, otherwise the reloadable class resource when
 * reloadable classes exist. A hit is wrapped with its name and later loaded as an unmanaged class.
 * Misses and lookup exceptions return null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class FallbackClassSource implements ClassDefinitionSource {
	private final String className;
	private final Resource resource;

	public FallbackClassSource(String className, Resource resource) {
		this.className = className;
		this.resource = resource;
	}

	@Override
	public String getName() {
		return className;
	}

	@Override
	public Resource getResource() {
		return resource;
	}

	@Override
	public Class<?> loadClass(ResourceRuntime runtime) throws ClassNotFoundException {
		return runtime.loadUnmanagedClass(className, resource, null);
	}

	static FallbackClassSource find(ResourceRuntime runtime, String className) {
		// The native-source branch wins even when reloadable classes also exist, and a miss there
		// never falls through to the reloadable lookup.
		if (runtime.getResourceSource().hasNativeSource()) {
			try {
				Resource source = runtime.getCachedResource(className);
				
				if (source == null) return null;
				
				return new FallbackClassSource(className, source);
			} catch (ClassLoadingException ignored) {
				return null;
			}
			
		} else if (runtime.getResourceSource().hasReloadableClasses()) {
			try {
				Resource source = runtime.getResourceSource().findReloadableClassResource(className);
				
				if (source == null) return null;
				
				return new FallbackClassSource(className, source);
			} catch (ClassLoadingException ignored) {
				return null;
			}
		}
		
		return null;
	}
}
