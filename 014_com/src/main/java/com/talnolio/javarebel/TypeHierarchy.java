/*
 * Works out which super types a set of types share, reading superclass and interface names from
 * class files found through the given class loader, or as absolute resources next to Object when
 * the loader is null. Results are cached per instance by type. java/lang/Object is seeded with an
 * empty set, so it never appears in any result and ends each upward walk. Array types reuse the
 * element's super types, with the same number of array dimensions added back.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class TypeHierarchy {

	private static final CoreLogger log = CoreLogger.getInstance("Array");

	/**
	 * Maps each type to its full super type set, including the type itself; computeSuperTypes adds
	 * an entry only after the type's ancestors are done.
	 */
	private Map<TypeDescriptor, Set<TypeDescriptor>> superTypeCache = new DefaultHashMap<TypeDescriptor, Set<TypeDescriptor>>();
	private final ClassLoader loader;

	public TypeHierarchy(ClassLoader loader) {
		this.loader = loader;
		superTypeCache.put(TypeDescriptor.getType(Object.class), CollectionUtil.emptySet());
	}

	Set<TypeDescriptor> commonSuperTypes(Set<TypeDescriptor> types) {
		// Intersects the super type sets of all given types: if A and B both extend C and nothing
		// else, the sets are {A, C} and {B, C} and the result is {C}.
		Set<TypeDescriptor> common = new HashSetBase<TypeDescriptor>();
		for (final TypeDescriptor type : types) {
			Set<TypeDescriptor> superTypes = superTypesOf(type);
			if (common.isEmpty()) {
				common.addAll(superTypes);
			} else {
				common.retainAll(superTypes);
			}
		}
		if (log.isInfoEnabled()) {
			log.info("Find common super types for " + types + "-> " + common);
		}
		return common;
	}

	private Set<TypeDescriptor> superTypesOf(TypeDescriptor type) {
		if (type == null) {
			return CollectionUtil.emptySet();
		}
		boolean arrayType = false;
		String arrayPrefix = "";
		if (type.getSort() == 9) {
			arrayType = true;
			// Primitives do not allow SuperTypes
			if (type.getElementType().getDescriptor().length() == 1) {
				return CollectionUtil.emptySet();
			}
			// The prefix is the leading "[" characters: "[[Lp/X;" gives "[[" with element "Lp/X;",
			// and each element super type T comes back as "[[" plus T's descriptor.
			arrayPrefix = type.getDescriptor().substring(0, type.getDimensions());
			type = type.getElementType();
		}
		Set<TypeDescriptor> superTypes = computeSuperTypes(type);
		if ( !arrayType) {
			return superTypes;
		} else {
			Set<TypeDescriptor> superArrayTypes = new HashSetBase<TypeDescriptor>();
			for (TypeDescriptor superType : superTypes) {
				superArrayTypes.add(TypeDescriptor.getType(arrayPrefix + superType.getDescriptor()));
			}
			return superArrayTypes;
		}
	}

	private Set<TypeDescriptor> computeSuperTypes(TypeDescriptor type) {
		if (type == null) {
			return CollectionUtil.emptySet();
		}
		Set<TypeDescriptor> superTypes = superTypeCache.get(type);
		if (superTypes == null) {
			superTypes = new HashSetBase<TypeDescriptor>();
			// The type itself is always included, so a class that cannot be read is cached as just
			// itself.
			superTypes.add(type);
			ClassReader reader = readTypeInfo(type);
			if (reader != null) {
				// Object is not added as a direct super type; when it is the superclass, its
				// seeded empty entry ends the recursion.
				if ( !ClassNameConstants.objectName.equals(reader.getSuperName())) {
					superTypes.add(TypeDescriptor.getObjectType(reader.getSuperName()));
				}
				for (String iface : reader.getInterfaces()) {
					superTypes.add(TypeDescriptor.getObjectType(iface));
				}
				// These recursive calls finish before the put below, so the cache fills from the
				// top of the hierarchy down.
				superTypes.addAll(superTypesOf(TypeDescriptor.getObjectType(reader.getSuperName())));
				for (String iface : reader.getInterfaces()) {
					superTypes.addAll(superTypesOf(TypeDescriptor.getObjectType(iface)));
				}
			}
			superTypeCache.put(type, superTypes);
		}
		return superTypes;
	}

	private ClassReader readTypeInfo(TypeDescriptor type) {
		if (type == null) {
			return null;
		}
		PerfTimer perfTimer = PerfTimer.createStopWatch("array#typeInfo");
		try {
			return readOneClass(type);
		} finally {
			if (perfTimer != null) {
				perfTimer.stop();
			}
		}
	}

	private ClassReader readOneClass(TypeDescriptor type) {
		final ClassReader returnObject;
		ClassLoader classLoader = this.loader;
		String resName = type.getInternalName() + ".class";
		final InputStream is;
		// With no loader, the leading "/" makes the lookup absolute rather than relative to
		// Object's package.
		if (classLoader != null) {
			is = classLoader.getResourceAsStream(resName);
		} else {
			is = Object.class.getResourceAsStream("/" + resName);
		}
		if (is == null) {
			if (log.isInfoEnabled()) log.info("Could not find '" + type.getInternalName() + "' from '" + MiscUtil.identityToString(classLoader) + "'.");
			return null;
		}
		// Bytes that cannot be read give null, like a missing class, and the stream is closed in
		// the finally block.
		try {
			returnObject = new ClassReader(is);
		} catch (IOException e) {
			return null;
		} finally {
			StreamUtil.closeQuietly(is);
		}
		return returnObject;
	}
}
