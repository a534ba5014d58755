/*
 * Remaps class names met while rewriting one class version so references point at the versioned
 * names a ChangeSet records. Method descriptors whose types would map differently are rejected by
 * throwing ConflictException. mapType caches each answer in mappedNames, and maps the stripped
 * owner name back to the owner's own name. mapMethodName records the call's owner and method name
 * in fields the next mapMethodDesc reads, so the two must be called in that order. The static
 * helpers go through a shared PrefixRemapper whose '>'-prefixed results mapType later returns
 * stripped, without further remapping.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.*;

import java.util.Map;

public class VersionedRemapper extends NameRemapper {

	private static final CoreLogger log = CoreLogger.getInstance("Remapper");

	/**
	 * Input name to mapped name; a hit returns before any other check, including '>' stripping.
	 */
	private final Map<String, String> mappedNames = new DefaultHashMap<String, String>();

	private final String ownerName;

	private final Module context;

	private final String mappedOwner;

	/**
	 * Set only through the private constructor. A root remapper resolves names even when its owner
	 * is not renamed, and marks mapped names as resolved in the container.
	 */
	private final boolean isRootRemapper;

	private ChangeSet changeset;

	/**
	 * Created by remapOwnerDescriptor on first need as a root remapper against the current change
	 * set, then reused.
	 */
	private VersionedRemapper fallbackRemapper;

	private final boolean isRenamed;

	public static final ThreadLocal<Boolean> skipConflictCheck = new BooleanThreadLocal2();

	/**
	 * isRenamed is true when stripMarker changes the owner. A change set is looked up only when
	 * the owner without $$C$ differs from the stripped name without $$C$. If none is registered
	 * under that name the current one is taken, and if ChangeSet.forName also finds nothing an
	 * error is logged but construction goes on.
	 */
	public VersionedRemapper(String owner, Module context) {
		this.ownerName = owner;
		this.mappedOwner = ReloadRegistry.stripMarker(owner);
		this.context = context;
		this.changeset = null;
		this.isRenamed = !owner.equals(this.mappedOwner);
		this.isRootRemapper = false;

		if (owner.contains("$$C$")) {
			owner = owner.replace("$$C$", "");
		}

		if (!owner.equals(this.mappedOwner.replace("$$C$", ""))) {
			this.changeset = ReloadRegistry.getChangeSetByName(owner);
			if (this.changeset == null) {
				this.changeset = ReloadRegistry.getCurrentChangeSet();
				if (ChangeSet.forName(owner) == null) {
					log.error("no changeset found for versioned class " + owner);
					log.errorEcho("NO CHANGESET! ", new IllegalStateException());
				}
			}
		}
	}

	/**
	 * For nested remappers: the change set is given directly, with no $$C$ handling and no lookup.
	 */
	private VersionedRemapper(String owner, Module context, ChangeSet changeset, boolean isRootRemapper) {
		this.ownerName = owner;
		this.mappedOwner = ReloadRegistry.stripMarker(owner);
		this.context = context;
		this.changeset = changeset;
		this.isRootRemapper = isRootRemapper;
		this.isRenamed = !owner.equals(this.mappedOwner);
	}

	public String getClassName() {
		return ownerName;
	}

	// set by mapMethodName and read by the following mapMethodDesc call
	private String currentOwner = null;
	private String currentMethodName = null;

	@Override
	public String mapMethodName(String owner, String name, String desc) {
		// A system owner becomes null, which makes the next mapMethodDesc skip every conflict
		// check.
		this.currentOwner = SystemClasses.isSystemClass(owner) ? null : ReloadRegistry.stripMarker(owner);
		this.currentMethodName = SystemClasses.isSystemClass(name) ? null : name;
		return super.mapMethodName(owner, name, desc);
	}

	@Override
	public String mapMethodDesc(String desc) {
		// A null owner with a '>' in the descriptor is still mapped so the prefix is stripped.
		// Otherwise null owners, and descriptors containing any of the listed descriptor
		// constants, come back unchanged.
		if (currentOwner == null && desc.indexOf('>') != -1) {
			return super.mapMethodDesc(desc);
		}

		if (currentOwner == null || desc.contains(rebelTypeDescriptor) || desc.contains(metaBaseObjectDescriptor) || desc.contains(metaObjectFactoryDescriptor) || desc.contains(instanceStateDescriptor)) {
			return desc;
		}
		boolean isContained = currentOwner.contains("$$C$");
		// No conflict check when skipCheck is set on this thread, when isJaveleonMember accepts
		// the method, or when the call targets this remapper's own class without the $$C$ marker.
		if (ConflictException.skipCheck.get() || ReloadFilters.isJaveleonMember(currentMethodName, 0) || (currentOwner.equals(mappedOwner) && !isContained)) {
			return super.mapMethodDesc(desc);
		}
		// Anonymous inner owners are renamed through their outer class's change set. This
		// overwrites currentOwner until the next mapMethodName.
		if (ClassHierarchyUtil.isAnonymousInner(currentOwner)) {
			String jOwnerName = StringUtils.substringBefore(currentOwner.replace('/', '.'), "$");
			Class<?> jOwner = context.loadFromLoader(jOwnerName);
			if (jOwner != null) {
				ChangeSet tmpChangeset = ReloadRegistry.getClassChangeSet(jOwner);
				if (tmpChangeset != null) {
					currentOwner = tmpChangeset.getInnerRename(currentOwner, jOwner.getClassLoader());
				}
			}
		}

		boolean flagForCurrentMethod = false;
		String owner = currentOwner;
		if (isContained) {
			owner = currentOwner.replace("$$C$", "");
		}
		String strippedOwner = ReloadRegistry.stripMarker(owner);
		if (ReloadRegistry.isVersionedName(strippedOwner)) {
			ChangeSet current = ReloadRegistry.getCurrentChangeSet();

			// Only classes already loaded are consulted, first by the container loader, then up
			// its parent chain. If none has loaded the class, clazz stays null and the owner is
			// not flagged.
			Class<?> clazz = ClassLoaderReflection.findLoadedClass(context.getContainer().getClassLoader(), strippedOwner.replace('/', '.'));
			if (clazz == null) {
				// fall back to the parent loaders of the container loader
				ClassLoader scl = context.getContainer().getClassLoader().getParent();
				while (scl != null) {
					if ((clazz = ClassLoaderReflection.findLoadedClass(scl, strippedOwner.replace('/', '.'))) != null) {
						break;
					}
					scl = scl.getParent();
				}
			}

			// When the owner's class belongs to a different change set than this remapper's, a
			// remapper for that change set maps the descriptor again, and any difference from this
			// remapper's mapping is a conflict.
			if (changeset != null && clazz != null) {
				ChangeSet cacheChangeSet = changeset.findChangeSet(clazz);
				if (cacheChangeSet != null && cacheChangeSet != changeset) {
					String tmpOwner = cacheChangeSet.getClassName(clazz);
					VersionedRemapper tmpRemapper = new VersionedRemapper(tmpOwner, context, cacheChangeSet, false);
					tmpRemapper.mapMethodName(tmpOwner, currentMethodName, desc);
					String tmpDesc = tmpRemapper.mapMethodDesc(desc);
					String tmpSuperDesc = super.mapMethodDesc(desc);
					if (!tmpDesc.equals(tmpSuperDesc)) {
						throw new ConflictException(ownerName, tmpOwner, tmpOwner, tmpDesc, tmpSuperDesc);
					}
				}
			}

			flagForCurrentMethod = clazz != null ? current.findChangeSet(clazz) != null : false;
		}

		// A ()V descriptor has no types to remap, so it is returned unless the owner is flagged as
		// known to the current change set.
		if (!flagForCurrentMethod && desc.equals("()V")) {
			return desc;
		}

		// Without its own change set, a flagged owner is checked against its loaded class by
		// remapOwnerDescriptor; an unflagged one gets plain mapping.
		if (changeset == null) {
			if (flagForCurrentMethod) {
				return remapOwnerDescriptor(desc, owner);
			}
			return super.mapMethodDesc(desc);
		}

		// With a change set, any descriptor that mapping would change is a conflict. The
		// exceptions are one that already contains '>', and an owner that the container knows and
		// that is flagged.
		String result = super.mapMethodDesc(desc);
		if (desc.indexOf('>') != -1 || result.equals(desc)) {
			return result;
		}
		if (context.getContainer().isKnownName(currentOwner) && flagForCurrentMethod) {
			return result;
		}
		if (log.isTraceEnabled()) {
			log.trace("found conflicting type in class {} for method owner {} with method desc {}", ownerName, currentOwner, desc);
		}
		throw new ConflictException(ownerName, currentOwner, owner, desc, result);
	}

	/**
	 * Keeps desc when the loaded owner or one of its superclasses declares a match; a load failure
	 * counts as no match. Otherwise the fallback remapper maps owner and descriptor with skipCheck
	 * forced on, so its own mapMethodDesc cannot throw, and the previous flag is restored. Any
	 * change to either then throws ConflictException.
	 */
	private String remapOwnerDescriptor(String desc, String owner) {
		try {
			Class<?> type = context.getContainer().getClassLoader().loadClass(currentOwner.replace('/', '.'));
			if (hasMatchingMethod(type, currentMethodName, desc, currentMethodName.equals("<init>"))) {
				return desc;
			}
		} catch (Throwable e){
			// handled below, its a conflict
		}

		if (fallbackRemapper == null) {
			fallbackRemapper = new VersionedRemapper(ownerName, context, ReloadRegistry.getCurrentChangeSet(), true);
		}

		String mappedType = fallbackRemapper.mapType(currentOwner);
		fallbackRemapper.mapMethodName(mappedType, currentMethodName, desc);
		boolean skipStatus = ConflictException.skipCheck.get();
		ConflictException.skipCheck.set(true);
		String remapped = fallbackRemapper.mapMethodDesc(desc);
		ConflictException.skipCheck.set(skipStatus);

		if (!remapped.equals(desc) || !currentOwner.equals(mappedType)) {
			throw new ConflictException(ownerName, mappedType, owner, remapped, super.mapMethodDesc(desc));
		}
		return desc;
	}

	/**
	 * Types are resolved only from classes the type's loader has already loaded. Walks
	 * superclasses, never interfaces. A method also needs an equal return type, or the search
	 * moves up a level; for a constructor the first class declaring one with these parameters
	 * answers true.
	 */
	private boolean hasMatchingMethod(Class<?> type, String name, String desc, boolean isCtor) {
		ClassLoader loader = type.getClassLoader();
		TypeDescriptor[] desctypes = TypeDescriptor.getArgumentTypes(desc);
		Class<?>[] paramTypes = new Class<?>[desctypes.length];

		Class<?> rettype = resolveType(loader, TypeDescriptor.getReturnType(desc));
		for (int i = 0; i < desctypes.length; ++i) {
			paramTypes[i] = resolveType(loader, desctypes[i]);
		}

		for (; type != null; type = type.getSuperclass()) {
			try {
				if (isCtor) {
					type.getDeclaredConstructor(paramTypes);
					return true;
				}
				if (!type.getDeclaredMethod(name, paramTypes).getReturnType().equals(rettype)) {
					continue;
				}
				return true;
			} catch (NoSuchMethodException e) {
				//ignore
			}
		}

		return false;
	}

	/**
	 * Reference and array sorts are looked up among loaded classes, so an unloaded one yields
	 * null; every other sort maps to PrimitiveType's primitive class.
	 */
	private Class<?> resolveType(ClassLoader loader, TypeDescriptor type) {
		Class<?> clazz;
		if (type.getSort() == TypeDescriptor.OBJECT) {
			clazz = ClassLoaderReflection.findLoadedClass(loader, type.getClassName());
		} else if (type.getSort() == TypeDescriptor.ARRAY) {
			clazz = ClassLoaderReflection.findLoadedClass(loader, type.getInternalName());
		} else {
			clazz = PrimitiveType.valueOf(type.getDescriptor()).primitiveClass;
		}
		return clazz;
	}

	@Override
	public String mapType(String s) {
		if (s == null) {
			return null;
		}
		boolean wasInnerClass = ClassHierarchyUtil.isAnonymousInner(s);
		boolean isContained = s.contains("$$C$");
		String result = mappedNames.get(s);
		if (result != null) {
			return result;
		}

		result = s;
		// The '>' prefix from PrefixRemapper means the name is already mapped; it is returned
		// without the prefix and is not cached.
		if (s.charAt(0) == '>') {
			return s.substring(1);
		}

		if (s.equals(mappedOwner)) {
			result = ownerName;
		} else if (MethodNameUtil.hasMagicSuffix(s)) {
			result = s;
		} else {
			// Versioned names, $$C$ names whose base is versioned, and anonymous inner names, or
			// any name when the owner is anonymous inner, go through the change set. This happens
			// only in a renamed or root remapper; otherwise the name stays as it is.
			if (changeset != null && (ReloadRegistry.isVersionedName(s) ||
					(isContained && ReloadRegistry.isVersionedName(s.replace("$$C$", ""))) ||
					wasInnerClass ||
					ClassHierarchyUtil.isAnonymousInner(mappedOwner)))
			{
				if (isRenamed || isRootRemapper) {
					try {
						// A $$C$ name is resolved without the marker, then the marker is put back:
						// inserted before $$M$_jr_ when the change set's name contains that part,
						// appended otherwise.
						if (isContained) {
							String nrs = result.replace("$$C$", "");
							Class<?> rc = context.getContainer().getClassLoader().loadClass(nrs.replace('/', '.'));
							if (rc == null) {
								throw new IllegalStateException("class not found " + nrs);
							}
							String nr = changeset.getInnerRename(nrs, rc.getClassLoader());
							if (!nr.equals(nrs)) {
								rc = context.getContainer().getClassLoader().loadClass(nr.replace('/', '.'));
							}

							String referencedName = changeset.getClassName(rc);
							if (referencedName != null) {
								if (referencedName.contains("$$M$_jr_")) {
									result = referencedName.replace("$$M$_jr_", "$$C$$$M$_jr_");
								} else {
									result = referencedName + "$$C$";
								}
							}
						}
						else {
							Class<?> rc = context.getContainer().getClassLoader().loadClass(result.replace('/', '.'));
							if (rc == null) {
								throw new IllegalStateException("class not found " + result);
							}
							String nr = changeset.getInnerRename(result, rc.getClassLoader());
							if (!nr.equals(result)) {
								rc = context.getContainer().getClassLoader().loadClass(nr.replace('/', '.'));
							}

							String referencedName = changeset.getClassName(rc);
							if (referencedName != null) {
								result = referencedName;
							}
						}
					} catch (Throwable e) {
						// Any load or lookup failure falls back to the context's own resolution
						// against the change set.
						result = context.resolveNameWith(result, changeset);
					}
				}
			} else if (wasInnerClass) {
				// resolve outer class as versioned and return versioned inner class
				String jOwnerName = StringUtils.substringBefore(s, "$").replace('/', '.');
				// The name changes only when the outer class, taken from the text before the first
				// $, loads and the current change set has an entry for it.
				Class<?> jOwner = context.loadFromLoader(jOwnerName);
				if (jOwner != null) {
					if (ReloadRegistry.getCurrentChangeSet() != null) {
						ChangeSet tmpChangeset = ReloadRegistry.getCurrentChangeSet();
						tmpChangeset = tmpChangeset.findChangeSet(jOwner);
						if (tmpChangeset != null) {
							result = tmpChangeset.getInnerRename(s, context.getContainer().getClassLoader());
						}
					}
				}
			}
		}
		// Every result except the '>' case is cached, changed or not, so later lookups of s skip
		// the class loading above.
		mappedNames.put(s, result);

		if (!result.equals(s)) {
			if (log.isTraceEnabled()) {
				log.trace("mapping in {}({}) from {} to {}", ownerName, context, s, result);
			}
			// A root remapper marks both the old and the new dotted names as resolved in the
			// container.
			if (isRootRemapper) {
				context.getContainer().setResolved(result.replace('/', '.'), true);
				context.getContainer().setResolved(s.replace('/', '.'), true);
			}
		}
		return result;
	}

	@Override
	public String mapSignature(String signature, boolean typeSignature) {
		// Generic signatures pass through unmapped.
		return signature;
	}

	public ReloadModuleGroup getClassLoaderContext() {
		return context.getContainer();
	}

	/**
	 * Shared by the static helpers below; its results start with '>', so a later
	 * VersionedRemapper.mapType yields them stripped.
	 */
	private static final PrefixRemapper plainRemapper = new PrefixRemapper();

	public static String mapPlain(String s) {
		return plainRemapper.mapType(s);
	}

	public static TypeDescriptor mapType(TypeDescriptor type) {
		return (TypeDescriptor) plainRemapper.mapValue(type);
	}

	public static Handle mapMethodType(Handle h) {
		return (Handle) plainRemapper.mapValue(h);
	}

	public static String mapPrefixed(String s) {
		return plainRemapper.mapMethodDesc(s);
	}
}
