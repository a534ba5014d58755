package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import com.talnolio.jrebelbase.facade.MemberFilter;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

/**
 * A remapper that keeps class names as they are and only resolves member references. mapMember
 * returns a ConflictTarget when owner or descriptor no longer match, else null.
 */
public class ConflictRemapper extends ClassRemapper {

	private static final Logger2 LOG = Logger2.getLogger("Remapper");

	private ClassChange module;

	public ConflictRemapper(String originalName, ClassChange module, ClassVersions versions) {
		super(originalName, module.getReloadCache(), versions);
		this.module = module;
		// Checked after super, since the loader info comes from the superclass constructor.
		if (getLoaderInfo() == null) {
			throw new IllegalArgumentException("reload module may not be null");
		}

	}

	/**
	 * Used for nested lookups with reportMappings set. module stays null, so class lookups always
	 * go to the group.
	 */
	private ConflictRemapper(String originalName, ReloadModuleGroup info, ClassVersions versions, boolean reportMappings) {
		super(originalName, info, versions, reportMappings);
	}

	public String mapInternalName(String originalName, boolean append) {
		// Identity mapping: class names stay original, and only members get bridged.
		return originalName;
	}

	/**
	 * map member
	 * 
	 * @param ownerName
	 *            owner of the member
	 * @param memberName
	 *            member name
	 * @param memberDesc
	 *            member descriptor
	 * @param isStatic
	 *            whether the member is static
	 * @param itf
	 *            is interface
	 * @return name source which contains target info
	 */
	public NameSource mapMember(String ownerName, String memberName, String memberDesc, boolean isStatic, boolean itf) {
		// Boot classes are never remapped, and a null owner ends with null.
		String owner = BootstrapFilter.isJavaBootClass(ownerName) ? null : ReloadSupport.stripMarker(ownerName);

		if (owner == null || NameUtil.isIgnoredName(owner)) {
			return null;
		}

		if (memberDesc.contains(ClassSetHolder.SUFFIX_C) || // descriptors naming generated $$ classes are not remapped
				memberDesc.contains(ClassSetHolder.SUFFIX_F) || memberDesc.contains(ClassSetHolder.SUFFIX_FA) || memberDesc.contains(ClassSetHolder.SUFFIX_D)) {
			return null;
		}

		// Of the Javeleon members only the _jr$ig$ getters and _jr$ip$ setters are handled here

		if (MemberFilter.isJaveleonMember(memberName)) {
			if (memberName.startsWith("_jr$ig$") || memberName.startsWith("_jr$ip$")) {
				// do nothing, as these are handled separately
			} else {
				return null;
			}
		}

		// Nested remappers (reportMappings) only map descriptors and never resolve members, which
		// keeps the lookup from recursing. Owners containing '>' are treated as generic.
		if (reportMappings || isGenericDescriptor(owner)) {
			// we don't need to resolve actual member in this case
			return null;
		}

		// polymorphic signature methods of MethodHandle and VarHandle are not mapped
		if ("java/lang/invoke/MethodHandle".equals(owner) || "java/lang/invoke/VarHandle".equals(owner)) {
			if (PolymorphicSignatures.isPolymorphicSignature(owner, memberName)) {
				return null;
			}
		}

		String mappedDescriptor = super.mapMethodDesc(memberDesc);
		String mappedOwner = map(owner);

		String newestAlternative = null;

		// determine the module group of the mapped owner
		MarkerContext versioner = ReloadSupport.lookupModule(mappedOwner.replace('/', '.'));
		ReloadModuleGroup markerContext = versioner != null ? versioner.getLoader() : null;

		boolean sameClassName = ReloadSupport.isIncluded(owner);

		// && binds tighter than ||. This is mappedOwner.equals(owner) OR (module check AND
		// accessor prefix).
		if (mappedOwner.equals(owner) || (module == null || !module.getPackagePath().equals(owner))
				&& (memberName.startsWith("_jr$ig$") || memberName.startsWith("_jr$ip$"))) {
			// For an owner that is not included, only a descriptor change needs a conflict, and
			// the owner stays.
			if (!sameClassName) {
				if (mappedDescriptor.equals(memberDesc)) {
					return null;
				}
				return new ConflictTarget(originalName, owner, mappedOwner, memberDesc, mappedDescriptor);
			}
			// look up the newest version of the owner class
			Class cls = getLoaderInfo().loadClass(owner);
			if (cls == null && (markerContext = getLoaderInfo().findModuleGroup(owner)) != null) {
				cls = markerContext.loadClass(owner);
			}
			if (cls != null && ReloadSupport.getChangeSet() != null) {
				newestAlternative = ReloadSupport.getChangeSet().resolveName(cls).replace('.', '/');
				markerContext = ReloadSupport.forClass(cls);
			}
		}

		ClassChange ownerInfo = null;
		String targetOwner = mappedOwner;

		// The marker is removed wherever it occurs: "p/Foo$$C$" resolves "p/Foo".
		if (mappedOwner.contains("$$C$")) {
			// resolve the class the marked owner was derived from
			String actualOwnerName = mappedOwner.replace("$$C$", "");
			MarkerContext versionCtx = ReloadSupport.lookupModule(actualOwnerName.replace('/', '.'));
			if (versionCtx != null) {
				ownerInfo = resolveModuleClass(versionCtx.getLoader(), actualOwnerName);
			}
		} else if (MemberFilter.isJaveleonMember(memberName)) {

			TypeDescriptor returnType;
			String memberBaseName;
			if (memberName.startsWith("_jr$ig$")) {
				returnType = TypeDescriptor.getMethodType(memberDesc).getReturnType();
				memberBaseName = StringUtils.stripPrefix(memberName, "_jr$ig$");

			} else if (memberName.startsWith("_jr$ip$")) {
				// A setter's field type is its second parameter; the first is the instance.
				returnType = TypeDescriptor.getMethodType(memberDesc).getArgumentTypes()[1];
				memberBaseName = StringUtils.stripPrefix(memberName, "_jr$ip$");
			} else {
				return null;
			}

			if (markerContext != null) {
				// search for this ig$ getter/ip$ setter from hierarchy
				ownerInfo = findMethodOwner(markerContext, mappedOwner, memberBaseName, returnType.getDescriptor(), itf,
						newestAlternative != null);

				if (sameClassName && newestAlternative != null) {
					ClassChange alternative = findMethodOwner(markerContext, newestAlternative, memberBaseName, returnType.getDescriptor(), itf, false);

					// The newest version wins when either lookup fails or the two resolve to
					// different classes.
					if (ownerInfo == null || alternative == null || !ownerInfo.getPackagePath().equals(alternative.getPackagePath())) {
						ownerInfo = alternative;
						targetOwner = newestAlternative;
					}
				}
			}

		} else {

			if (markerContext != null) {
				// search the mapped owner first, then the newest version of it
				ownerInfo = findMethodOwnerStrict(markerContext, mappedOwner, memberName, memberDesc, isStatic, itf, newestAlternative != null);

				if (sameClassName && newestAlternative != null) {
					ClassChange alternative = findMethodOwnerStrict(markerContext, newestAlternative, memberName, memberDesc, isStatic, itf, false);

					if (ownerInfo == null || alternative == null || !ownerInfo.getPackagePath().equals(alternative.getPackagePath())) {
						ownerInfo = alternative;
						targetOwner = newestAlternative;
					}
				}
			}
		}

		if (ownerInfo == null) {
			// Members whose names start with "ajc$" or contain "_aroundBody" are only copied when
			// a newer owner version exists.
			if (isSyntheticMember(owner, memberName, memberDesc)) {
				if (newestAlternative == null || newestAlternative.equals(owner)) {
					// don't copy synthetic members without a change
					return null;
				}

				// just copy the synthetic member
				ownerInfo = new ClassInfo2(newestAlternative, ReloadSupport.lookupModule(newestAlternative));
				targetOwner = newestAlternative;

			} else {
				// The owner was not found but the descriptor changed, so the mapped owner is
				// targeted with the mapped descriptor.
				if (!mappedDescriptor.equals(memberDesc)) {
					// the descriptor changed, so use the mapped one
					if (LOG.isTraceEnabled()) {
						LOG.trace("Conflict in '" + originalName + "' for owner '" + owner + "' mapped owner '" + mappedOwner + "' with name '" + memberName + "' and desc '"
								+ memberDesc + "' and mapped desc '" + mappedDescriptor + "' but actual owner not found");
					}
					return new ConflictTarget(originalName, mappedOwner, mappedOwner, memberDesc, mappedDescriptor);
				} else {
					// no changes, and not even implemented, so just return null
					return null;
				}
			}
		}

		String mappedOwnerName = ownerInfo.getName();
		// The member lives in the class being rewritten, so no bridge is needed.
		if (mappedOwnerName.equals(originalName)) {
			return null;
		}

		// remap the descriptor with the class that was found
		ClassVersions versions = ClassVersions.createFromName(ownerInfo.getReloadCache(), mappedOwnerName);

		// Remapping through the found class's own loader gives the descriptor as that class sees
		// it. If neither descriptor nor owner changed, the call stays.
		ClassRemapper remapper = new ConflictRemapper(mappedOwnerName, ownerInfo.getReloadCache(), versions, true);
		String targetDescriptor = remapper.mapMethodDesc(memberDesc);
		if (mappedDescriptor.equals(targetDescriptor) && targetOwner.equals(mappedOwner)) {
			return null;
		}
		return new ConflictTarget(originalName, targetOwner, mappedOwner, targetDescriptor, mappedDescriptor);
	}

	private boolean isSyntheticMember(String owner, String memberName, String desc) {
		if (memberName.startsWith("ajc$")) {
			return true;
		} else if (memberName.contains(("_aroundBody"))) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isLoadedHere(ClassChange classChange) {
		return sameNameAndLoader(classChange.getName(), classChange.getReloadCache(), originalName, getLoaderInfo());
	}

	private static boolean sameNameAndLoader(String owner1, ReloadModuleGroup ldr1, String owner2, ReloadModuleGroup ldr2) {
		if (ldr1 != ldr2) {
			return false;
		}
		return owner1.equals(owner2);
	}

	private boolean isReloadable(ClassChange classChange) {
		return ClassUtil.isSamePackage(classChange.getName(), classChange.getReloadCache(), originalName, getLoaderInfo());
	}

	/**
	 * Both classes need getVersion() of at least 55. They then match by equal signatures or by
	 * one's stripped name appearing in the other's public names.
	 */
	private boolean isCompatibleHierarchy(ClassChange classChange) {
		if (classChange.getVersion() < 55) {
			return false;
		}

		ClassChange thisClass = resolveModuleClass(getLoaderInfo(), originalName);
		if (thisClass.getVersion() < 55) {
			return false;
		}

		String mappedSignature = thisClass.getSignature();
		if (mappedSignature != null && mappedSignature.equals(classChange.getSignature())) {
			return true;
		}

		String thisSignature = ReloadSupport.stripMarker(classChange.getName());
		if (thisSignature.equals(thisClass.getSignature()) && classChange.getPublicNames().contains(internalName)) {
			return true;
		}

		if (internalName.equals(classChange.getSignature()) && thisClass.getPublicNames().contains(thisSignature)) {
			return true;
		}

		return false;
	}

	/**
	 * Checked in order: public, same class and loader, compatible hierarchy, then private is
	 * denied. Protected members pass only for interfaces, and the rest need the same package.
	 */
	private boolean isAccessible(ClassChange classChange, boolean itf, int access) {
		if (AccessFlags.isPublic(access)) {
			return true;
		}

		if (isLoadedHere(classChange) || isCompatibleHierarchy(classChange)) {
			return true;
		}

		if (AccessFlags.isPrivate(access)) {
			return false;
		}

		if (itf && AccessFlags.isProtected(access)) {
			return true;
		}

		return isReloadable(classChange);
	}

	private boolean isVisibleFrom(ClassChange classChange) {
		if (AccessFlags.isPublic(classChange.getAccess())) {
			return true;
		}

		if (isLoadedHere(classChange) || isCompatibleHierarchy(classChange)) {
			return true;
		}

		return isReloadable(classChange);
	}

	/**
	 * The class being remapped resolves to the ClassChange given at construction, not to the
	 * group's entry.
	 */
	private ClassChange resolveModuleClass(ReloadModuleGroup markerCtx, String name) {
		if (module != null && originalName.equals(name)) {
			return module;
		}
		return markerCtx.getClassInfo(name);
	}

	/**
	 * @param ldrInfo
	 *            the classloader information to load the class to
	 * @param owner
	 *            internal name of the owner class
	 * @param name
	 *            member name
	 * @param desc
	 *            member descriptor
	 * @param itf
	 *            is interface
	 * @param refresh
	 *            whether visibility and access are checked
	 * @return class holding the member or null if not found
	 */
	private ClassChange findMethodOwner(ReloadModuleGroup ldrInfo, String owner, String name, String desc, boolean itf, boolean refresh) {
		ClassChange classChange = resolveModuleClass(ldrInfo, owner);
		if (classChange == null) {
			return null;
		}
		if (refresh && !isVisibleFrom(classChange)) {
			return null;
		}
		return findMethodInHierarchy(classChange, name, desc, itf, refresh);
	}

	private ClassChange findMethodOwnerStrict(ReloadModuleGroup ldrInfo, String owner, String name, String desc, boolean isStatic, boolean itf, boolean refresh) {
		ClassChange classChange = resolveModuleClass(ldrInfo, owner);
		if (classChange == null) {
			return null;
		}
		if (refresh && !isVisibleFrom(classChange)) {
			return null;
		}
		return findMethodInHierarchyStrict(classChange, name, desc, isStatic, itf, refresh);
	}

	/**
	 * Despite its name, this searches declared fields up the superclass chain. Javeleon accessors
	 * are matched by base name and value type.
	 */
	private ClassChange findMethodInHierarchy(ClassChange classChange, String name, String desc, boolean itf, boolean refresh) {
		if (classChange == null) {
			return null;
		}
		MemberInfo2 field = classChange.getFields().findField(name, desc);
		if (field != null) {
			if (refresh && !isAccessible(classChange, itf, field.access)) {
				return null;
			}
			return classChange;
		}
		// search also from super class if field not found, no limitations here
		return findMethodInHierarchy(ClassChange.getSuperClassInfo(classChange), name, desc, itf, refresh);
	}

	/**
	 * Name, descriptor and static-ness must all match. Interfaces skip the superclass walk, and
	 * interface search is the fallback.
	 */
	private ClassChange findMethodInHierarchyStrict(ClassChange classChange, String name, String desc, boolean isStatic, boolean itf, boolean refresh) {
		if (classChange == null) {
			return null;
		}
		ResolvedMethod method = classChange.getMethods().findMember(name, desc);
		if (method != null && isStatic == method.isStatic()) {
			if (refresh && !isAccessible(classChange, itf, method.access)) {
				return null;
			}
			return classChange;
		}
		// search also from super class if method not found, no limitations here
		ClassChange result = null;
		if (!classChange.isInterface()) {
			result = findMethodInHierarchyStrict(ClassChange.getSuperClassInfo(classChange), name, desc, isStatic, itf, refresh);
		}
		if (result == null) {
			result = findInheritedMethod(classChange, name, desc);
		}
		return result;
	}

	/**
	 * Searches the method from the class and its interfaces.
	 */
	private ClassChange findInheritedMethod(ClassChange classChange, String name, String desc) {
		if (classChange == null) {
			return null;
		}
		ResolvedMethod method = classChange.getMethods().findMember(name, desc);
		if (method != null && !method.isStatic() && !method.isPublic()) {
			return classChange;
		}

		List<String> interfaces = new ArrayList<String>(classChange.getInterfaceNames());
		// Object is dropped so the search visits only real superinterfaces.
		interfaces.remove(ClassSetHolder.OBJECT_NAME);
		if (interfaces.isEmpty()) {
			return null;
		}
		ClassRemapper remapper = new ClassRemapper(classChange.getName(), classChange.getReloadCache());
		for (String innerIntf : interfaces) {
			String intfName = remapper.map(innerIntf);
			ClassChange nextIntf = null;
			if (NameUtil.isTrackedName(intfName)) {
				nextIntf = resolveModuleClass(ReloadSupport.lookupModule(intfName.replace('/', '.')).getLoader(), intfName);
			} else {
				Class clazz = classChange.getOwner().loadClass(intfName);
				if (clazz != null) {
					nextIntf = ClassChange.getClassInfo(clazz);
				}
			}
			if (nextIntf != null) {
				ClassChange result = findInheritedMethod(nextIntf, name, desc);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private static boolean isGenericDescriptor(String owner) {
		return owner.indexOf('>') != -1;
	}
}
