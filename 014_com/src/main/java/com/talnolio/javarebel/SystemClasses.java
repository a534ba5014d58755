/*
 * Decides from the loader and a slash-separated class name whether a class may be reloaded or
 * transformed. For the bootstrap loader (null) both tests exclude the whole com/talnolio prefix,
 * apart from named exceptions in isReloadable. Other loaders are barred only from the reload and
 * javarebel packages, or from system classes. isSystemClass lists the prefixes that are never
 * transformed.
 */
package com.talnolio.javarebel;

public class SystemClasses {
	public static boolean isReloadable(ClassLoader classloader, String name) {
		// For the bootstrap loader (null) only classes outside com/talnolio, plus the two
		// named exceptions, are reloadable.
		if (classloader == null) {
			String dotted = name.replace('/', '.');
			return !name.startsWith("com/talnolio/") ||
					ClassNameConstants.definingClassName.equals(name) ||
					dotted.equals(IdentityUtils.class.getName());
		}
		// files in our own package cannot be reloaded
		return !(name.startsWith("com/talnolio/reload") ||
				name.startsWith("com/talnolio/javarebel"));
	}

	public static boolean isTransformable(ClassLoader classloader, String name) {
		// For the bootstrap loader all com/talnolio classes are also excluded.
		if (classloader == null) {
			return !name.startsWith("com/talnolio/") &&
					!isSystemClass(name);
		}
		return !isSystemClass(name);
	}

	public static boolean isSystemClass(String name) {
		// The identity utilities class is never a system class, whatever prefix it has.
		if (name.equals(ClassNameConstants.identityUtilsName)) return false;

		if (name.startsWith("com/talnolio/javarebel/") ||
				name.startsWith("com/talnolio/reload/")) {
			return true;
		}

		// Within sun/reflect, the generics reflective-object and annotation subpackages stay
		// transformable, and one later group likewise exempts its Access subprefix.
		if ((name.startsWith("sun/reflect/") &&
				!(name.startsWith("sun/reflect/generics/reflectiveObjects") ||
						name.startsWith("sun/reflect/annotation"))) ||
				name.startsWith("java/lang/J9VMInternals") ||
				name.startsWith("org/apache/xerces/impl/xpath/regex/") ||
				name.startsWith("sun/misc/IoTrace") ||
				name.startsWith("java/lang/invoke/Lambda") ||
				name.startsWith("sun/invoke/util") ||
				name.startsWith("jrockit/vm/") && !name.startsWith("jrockit/vm/Access") ||
				name.startsWith("org/apache/harmony/kernel/vm/VM"))  {
			return true;
		}
		return false;
	}

	public static boolean isJavaClass(String name) {
		if (name.startsWith("java/")) {
			return true;
		}
		return false;
	}
}
