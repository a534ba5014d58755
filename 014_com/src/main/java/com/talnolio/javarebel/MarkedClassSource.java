/*
 * Resolves class names that carry the $$M$ marker with this loader's reload module version prefix.
 * The marked name is mapped back to the base name before the marker, and bytes are found for that
 * base. Bytes come from ClassBytesCache first, otherwise from the runtime's cached resource. When
 * ReloadRegistry renamed the class, that lookup uses the translated name with its magic suffix
 * stripped; otherwise it uses the base name. getName reports the base name, and loadClass passes
 * the marked name, base name and resource to loadManagedClass.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class MarkedClassSource implements ClassDefinitionSource {
	private final String baseName;
	private final String markedName;
	private final Resource resource;

	public MarkedClassSource(String baseName, String markedName, Resource resource) {
		this.baseName = baseName;
		this.markedName = markedName;
		this.resource = resource;
	}

	@Override
	public String getName() {
		return baseName;
	}

	@Override
	public Resource getResource() {
		return resource;
	}

	@Override
	public Class<?> loadClass(ResourceRuntime runtime) throws ClassNotFoundException {
		return runtime.loadManagedClass(markedName, baseName, resource);
	}

	static MarkedClassSource find(ResourceRuntime runtime, String className) {
		int anon = className.indexOf("$$M$");
		
		if (anon == -1) return null;

		if (!isMarkedForLoader(runtime.getClassLoader(), className)) return null;

		String replacedClassName = ReloadRegistry.translateName(className, runtime.getClassLoader());
		
		boolean cacheMiss = !replacedClassName.equals(className);

		// Example: a.B$$M$x gives the base name a.B.
		String baseName = className.substring(0, anon);

		Resource source = null;

		// The bytecode cache is queried with the slash-separated base name, such as a/B.
		source = loadBytecodeResource(runtime.getClassLoader(), baseName.replace('.', '/'));

		if (source == null) {
			try {
				String strippedName = cacheMiss ? MethodNameUtil.stripMagicSuffix(replacedClassName) : baseName;

				if (cacheMiss) {
					ClassSourceFinder.log.info("{} replaced anonymousx class '{}' with '{}'.", runtime.getName(), 
						baseName, strippedName);
				}

				source = runtime.getCachedResource(strippedName);
			} catch (ClassLoadingException ignored) {}
		}

		// Both the bytecode cache and the runtime cache missed, or the runtime lookup threw.
		if (source == null) return null;

		return new MarkedClassSource(baseName, className, source);
	}

	private static Resource loadBytecodeResource(ClassLoader cl, String className) {
		byte[] bytecode = ClassBytesCache.getBytes(cl, className);
		
		if (bytecode == null) return null;
		
		return new BytecodeResource(className, bytecode);
	}

	private static boolean isMarkedForLoader(ClassLoader cl, String className) {
		ReloadModuleGroup group = ReloadRegistry.getLoaderModule(cl);
		
		// Loaders without a registered module group never match.
		if (group == null) {
			return false;
		}

		int anon = className.indexOf("$$M$");
		
		if (anon == -1) {
			return false;
		}

		// The text from the marker onward must start with the group's version prefix, so marks
		// carrying any other prefix are rejected.
		return className.substring(anon).startsWith(group.getVersionPrefix());
	}
}
