package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

public class ReloadAwareReflection {

	// java.lang.Class
	public static boolean isAssignableFrom(Class<?> assignFrom, Class<?> assignTo) {
		if (GetDefiningClass.getDefiningReloadModule(assignTo) == null) // runtime loaded class, no need for indirection
			return assignFrom.isAssignableFrom(assignTo);
		// assignFrom is the supertype side, as in Class.isAssignableFrom. Both sides are mapped to
		// their current versions.
		assignTo = VersionUtils.getCurrentClass(assignTo);
		assignFrom = VersionUtils.getCurrentClass(assignFrom);
		return assignFrom.isAssignableFrom(assignTo);
	}

	/**
	 * With cast checking on after a reload, a failed cast first calls checkClassCastException and
	 * then retries once. A second failure propagates.
	 */
	public static Object cast(Class<?> c, Object obj) throws ClassCastException {
		if (!ReloadComparator.BeforeReload && FeatureFlags.isCheckClassCast()) {
			try {
				return c.cast(ObjectConverter.convertArgument(obj, c));
			} catch (ClassCastException e) {
				ObjectConverter.checkClassCastException(c, obj);
				return c.cast(ObjectConverter.convertArgument(obj, c));
			}
		} else {
			return c.cast(ObjectConverter.convertArgument(obj, c));
		}
	}

	public static ClassLoader getClassLoader(Class<?> c) {
		return c.getClassLoader();
	}

	public static ClassLoader getOriginClassLoader(ClassLoader cl) {
		return (ClassLoader) VersionUtils.getOrigin(cl);
	}

	public static boolean isInstance(Class<?> assignFrom, Object obj) {
		// A null class throws, as Class.isInstance does; a null object is never an instance.
		if (assignFrom == null) {
			throw new NullPointerException();
		}
		return (obj == null) ? false : isAssignableFrom(assignFrom, obj.getClass());
	}

	public static Class<?> getSuperclass(Class<?> cls) {
		// Uses the superclass of the current version, and reports Object in place of
		// Reloadable and MetaBaseObject.
		Class<?> superclass = VersionUtils.getCurrentClass(cls).getSuperclass();
		return (superclass == Reloadable.class || superclass == MetaBaseObject.class) ? Object.class : superclass;
	}

	/**
	 * This does not encapsulate newInstance call
	 */
	public static Class<?> forName(String className, boolean i, ClassLoader loader) throws ClassNotFoundException {
		return Class.forName(className, i, loader);
	}

	public static String getName(Class<?> _class) {
		// On IBM JVMs array names are returned unstripped.
		if (_class.isArray() && RebelEnvironment.isIbmVm()) {
			return _class.getName();
		}
		return ReloadRegistry.stripMarker(_class.getName());
	}

	/**
	 * Replaces the non-versioned names of the given classes in the descriptor
	 * with their versioned names, in both dotted and slashed form.
	 * @param descriptor
	 * @param classes
	 * @return
	 */
	public static String getTypeSignature(String descriptor, Class<?>[] classes) {
		// Only classes whose name changes when stripped are touched. Every occurrence of the
		// stripped name is replaced, in dotted and slash form.
		for (Class<?> cls : classes) {
			String clsName = cls.getName();
			String clsNameWithoutRevision = ReloadRegistry.stripMarker(clsName);
			if (!clsName.equals(clsNameWithoutRevision)) {
				String srcName = 'L' + clsName + ';';
				String dstName = 'L' + clsNameWithoutRevision + ';';
				descriptor = descriptor.replace(dstName, srcName);
				descriptor = descriptor.replace(dstName.replace('.', '/'), srcName.replace('.', '/'));
			}
		}
		return descriptor;
	}
}
