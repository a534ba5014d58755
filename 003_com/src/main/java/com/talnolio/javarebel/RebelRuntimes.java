/*
 * Static lookups that map a class or class loader to its registered rebel class loader and that
 * loader's runtime. Every method returns null or false when no rebel loader is registered. Class
 * names are converted to slash-separated internal form before the runtime is asked for class
 * information.
 */
package com.talnolio.javarebel;

public abstract class RebelRuntimes {

	public static ClassDescriptor getClassInfo(Class clazz) {
		RebelRuntime q = getRuntimeFor(clazz);
		if (q == null) {
			return null;
		}
		// Dots become slashes, so "a.b.C" is looked up as "a/b/C".
		return q.findClassInfo( clazz.getName().replace('.', '/'));
	}
	
	public static ClassDescriptor getClassInfoByName(ClassLoader loader, String name) {
		RebelRuntime q = getRuntime(loader);
		if (q == null) {
			return null;
		}
		return q.findClassInfo( name.replace('.', '/') );
	}
	
	public static boolean hasClassInfo(ClassLoader loader, String name) {
		return getClassInfoByName(loader, name) != null;
	}
	
	public static boolean isRebelClass(Class clazz) {
		return getClassInfo(clazz) != null;
	}
	
	public static RebelRuntime getRuntime(ClassLoader loader) {
		RebelClassLoader rebelClassLoader = RebelClassLoaderRegistry.getRebelClassLoader(loader);
		if (rebelClassLoader == null) {
			return null;
		}
		return rebelClassLoader.getRebelRuntime();
	}
	
	public static RebelRuntime getRuntimeFor(Class clazz) {
		RebelClassLoader rebelClassLoader = RebelClassLoaderRegistry.getRebelClassLoader(clazz.getClassLoader());
		if (rebelClassLoader == null) {
			return null;
		}
		return rebelClassLoader.getRebelRuntime();
	}
	
	public static RebelRuntime getRuntimeIfManaged(Class clazz) {
		RebelRuntime q = getRuntimeFor(clazz);
		if (q == null || !q.isManaged(clazz)) return null;
		return q;
	}
	
	/**
	 * Returns false when no runtime exists; otherwise the answer comes from the runtime's
	 * isModified check.
	 */
	public static boolean isClassManaged(Class clazz) throws ClassNotFoundException {
		RebelRuntime q = getRuntimeFor(clazz);
		if (q == null) return false;
		return q.isModified(clazz);
	}

	/**
	 * Requires both that the runtime manages the class, through getRuntimeIfManaged, and that
	 * isModified reports true for it.
	 */
	public static boolean isReloadable(Class clazz) throws ClassNotFoundException {
		RebelRuntime q = getRuntimeIfManaged(clazz);
		if (q == null) return false;
		return q.isModified(clazz);
	}
}
