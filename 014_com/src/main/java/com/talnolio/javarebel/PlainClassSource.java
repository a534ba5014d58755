/*
 * Looks up a class's resource directly in the runtime's resource source and, on a hit, loads it
 * through the runtime's ordinary loadClass under the same name. A miss yields null instead of a
 * source.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class PlainClassSource implements ClassDefinitionSource {
	private final String className;
	private final Resource resource;

	public PlainClassSource(String className, Resource resource) {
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
		return runtime.loadClass(className, resource);
	}

	static PlainClassSource find(ResourceRuntime runtime, String className) {
		Resource resource = runtime.getResourceSource().getClassResource(className);
		
		if (resource != null) return new PlainClassSource(className, resource);
		
		return null;
	}
}
