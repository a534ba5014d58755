/*
 * Converts between dotted and slash-separated class names, parses numbered inner-class names, and
 * records which classes count as final. Final-class lookups check a shared set of boot-loader
 * "java/" names first, then a per-loader FinalClassCache that cacheFor creates on first use.
 * registerFinalClasses and registerFinalName feed both stores.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Simple helper methods for class names.
 * 
 */
public class ClassNames {

	/**
	 * Holds only names registered for the boot loader under "java/". isFinalClassName checks it
	 * before any loader cache, so such a name reports final whatever loader is passed.
	 */
	private static final Set<String> bootClassNames = java.util.Collections.synchronizedSet(new OrderedSet<String>());

	public static String toInternalName(String name) {
		return name.replace('.', '/');
	}

	/**
	 * Only the part before the first '$' is converted, so "com/foo/Bar$1" becomes "com.foo.Bar$1".
	 */
	public static String toExternalName(String internalName) {
		int index = internalName.indexOf('$');
		if (index > -1) {
			return internalName.substring(0, index).replace('/', '.') + internalName.substring(index);
		}
		return internalName.replace('/', '.');
	}

	/**
	 * Example: "com/foo/Bar$1" becomes "com.foo.Bar$1". The last dot gives "com.foo", which is
	 * returned as "com/foo". A name with no package gives "".
	 */
	public static String packageName(String internalName) {
		String className = toExternalName(internalName);
		int idx = className.lastIndexOf('.');
		return (idx < 0 ? "" : className.substring(0, idx).replace('.', '/'));
	}

	public static boolean isFinalClassName(ClassLoader classLoader, String classDesc) {
		if (bootClassNames.contains(classDesc)) {
			return true;
		}
		return cacheFor(classLoader).isFinal(classDesc);
	}

	public static Class<?> findPlainSuperclass(Class<?> superClass) {
		// Climbs past every superclass that has a reload module. Running off the chain, or
		// stopping at SharedStateObject or VersionedBase, yields Object.
		while (superClass != null && com.talnolio.reload.ReloadSupport.getModule(superClass) != null) {
			superClass = superClass.getSuperclass();
		}

		if (superClass == null || superClass == com.talnolio.jrebelbase.SharedStateObject.class || superClass == com.talnolio.jrebelbase.VersionedBase.class) {
			superClass = Object.class;
		}
		return superClass;
	}

	public static boolean isSystemClass(ClassLoader classLoader, String classDesc) {
		// Beyond final names, a class from the boot loader (null) under "com/sun/" or "sun/" also
		// counts as a system class.
		return isFinalClassName(classLoader, classDesc) || (classLoader == null && (classDesc.startsWith("com/sun/") || classDesc.startsWith("sun/")));
	}

	private static final Object cacheLock = new Object();

	@SuppressWarnings("unchecked")
	private static final Map<Object, FinalClassCache> loaderCaches = (Map)new WeakLoaderMap();

	/**
	 * The map's lock is held across the get and the put, so concurrent callers share one cache per
	 * loader instead of each creating its own. The boot loader (null) is keyed by cacheLock.
	 */
	private static FinalClassCache cacheFor(ClassLoader classLoader) {
		synchronized (loaderCaches) {
			Object lock = classLoader != null ? classLoader : cacheLock;
			FinalClassCache cache = loaderCaches.get(lock);
			if (cache == null) {
				cache = new FinalClassCache(classLoader);
				loaderCaches.put(lock, cache);
			}
			return cache;
		}
	}

	public static void registerFinalClasses(Class<?>[] loadedClasses) {
		for (Class<?> elementType : loadedClasses) {
			if (Modifier.isFinal(elementType.getModifiers())) {
				registerFinalName(elementType.getClassLoader(), elementType.getName().replace('.', '/'));
			}
		}
	}

	public static void registerFinalName(ClassLoader classLoader, String name) {
		if (classLoader == null && name.startsWith("java/")) {
			bootClassNames.add(name);
		}
		FinalClassCache loaderCache = cacheFor(classLoader);
		loaderCache.addFinal(name);
	}

	/**
	 * Group 1 is the outer name, group 2 the number after '$', and group 3 an optional trailing
	 * "$Name". "a/Bar$2$Inner" gives "a/Bar", 2 and "$Inner". "a/Bar$Inner" does not match,
	 * because a number must follow the '$'.
	 */
	private static final Pattern innerClassPattern = Pattern.compile("(.*[^$])\\$(\\d+)(\\$?[^/.$]*)");

	public static boolean isInnerClassName(String internalName) {
		// Lambda proxy names are rejected even though they contain '$' and a number.
		return internalName.indexOf('$') > -1 && !internalName.contains("$$Lambda$") && innerClassPattern.matcher(internalName).matches();
	}

	public static String outerClassName(String internalName) {
		Matcher m = innerClassPattern.matcher(internalName);
		return m.matches() ? m.group(1) : internalName;
	}

	public static int innerClassIndex(String internalName) {
		Matcher m = innerClassPattern.matcher(internalName);
		return m.matches() ? Integer.parseInt(m.group(2)) : -1;
	}

	public static String innerClassSuffix(String internalName) {
		Matcher m = innerClassPattern.matcher(internalName);
		return m.matches() ? m.group(3) : "";
	}
}
