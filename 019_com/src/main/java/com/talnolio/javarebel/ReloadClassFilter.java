package com.talnolio.javarebel;

/**
 * This class is responsible for deciding, which classes need instrumenting and which are not.
 */
public class ReloadClassFilter {

	/**
	 * Tells us, whether given <code>name</code> denotes a class that should be translated or not.
	 * 
	 * @param cl ClassLoader
	 * @param name
	 *          Class name in format <code>java/lang/Object</code>
	 * @return boolean
	 */

	public static boolean shouldReloadClass(ClassLoader cl, String name) {
		// For the boot loader (null), everything outside com/talnolio/ is reloadable, plus
		// the two named classes inside it. Names are in slash form, while IdentityUtil's name is
		// compared in dotted form.
		if (cl == null) {
			String readableName = name.replace('/', '.');
			return !name.startsWith("com/talnolio/") || RuntimeNames.BOOT_RELOADED_CLASS.equals(name)
					|| readableName.equals(IdentityUtil.class.getName());
		} else {
			// These are plain prefix matches, so a name such as com/talnolio/reloadX is
			// excluded too.
			return !name.startsWith("com/talnolio/reload") && !name.startsWith("com/talnolio/javarebel");
		}
	}

	/**
	 * Expects slash-form names. A dotted name would pass every prefix test and be transformed.
	 */
	public static boolean shouldTransformClass(ClassLoader cl, String name) {
		if (cl == null) {
			return !name.startsWith("com/talnolio/") && !isExcludedClass(name);
		} else {
			return !isExcludedClass(name);
		}
	}

	public static boolean isExcludedClass(String className) {
		// Checked first, so this class is never excluded by any prefix rule below.
		if (className.equals(RuntimeNames.NON_EXCLUDED_CLASS)) {
			return false;
		}
		if (className.startsWith("com/talnolio/javarebel/") || className.startsWith("com/talnolio/reload/")) {
			return true;
		}
		// sun/reflect is excluded except its generics.reflectiveObjects and annotation parts, and
		// jrockit/vm is excluded except names starting with Access.
		if ((className.startsWith("sun/reflect/") && !(className.startsWith("sun/reflect/generics/reflectiveObjects") || className
				.startsWith("sun/reflect/annotation")))
				|| className.startsWith("java/lang/J9VMInternals")
				|| className.startsWith("org/apache/xerces/impl/xpath/regex/")
				|| className.startsWith("sun/misc/IoTrace")
				|| className.startsWith("java/lang/invoke/InnerClassLambdaMetafactory") || className.startsWith("java/lang/invoke/Method")
				|| className.startsWith("java/lang/invoke/Lambda") || className.startsWith("sun/invoke/util")
				|| (className.startsWith("jrockit/vm/") && !className.startsWith("jrockit/vm/Access"))) {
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
