/*
 * Resolves a class whose name ReloadRegistry translates to another name for this loader. It loads
 * the translated name's cached bytes and defines them under the original name as an unmanaged
 * class. find returns null when no translation applies or no cached resource exists.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class AnonymousClassSource implements ClassDefinitionSource {
	private final String className;
	private final Resource resource;

	public AnonymousClassSource(String className, Resource resource) {
		this.className = className;
		this.resource = resource;
	}

	@Override
	public String getName() {
		return className;
	}

	@Override
	public Class<?> loadClass(ResourceRuntime runtime) throws ClassNotFoundException {
		return runtime.loadUnmanagedClass(className, resource, null);
	}

	@Override
	public Resource getResource() {
		return resource;
	}

	static AnonymousClassSource find(ResourceRuntime runtime, String className) {
		String replacedClassName = ReloadRegistry.translateName(className, runtime.getClassLoader());
		
		// An unchanged name means nothing was replaced, so this finder does not apply.
		if (className.equals(replacedClassName)) return null;

		ClassSourceFinder.log.info("{} replaced anonymous class '{}' with '{}'.", runtime.getName(), className,
			replacedClassName);

		Resource source = null;

		try {
			source = runtime.getCachedResource(replacedClassName);
		} catch (ClassLoadingException ignored) {}

		// A ClassLoadingException from the cache lookup is treated the same as a miss.
		if (source == null) return null;

		return new AnonymousClassSource(className, source);
	}
}
