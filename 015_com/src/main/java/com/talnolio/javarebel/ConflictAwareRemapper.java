/*
 * Decides whether a member reference made from one class needs a conflict method and, if so, which
 * owner and descriptors that method must bridge. remapMemberReference rejects references it never
 * handles, then maps the descriptor and owner through the inherited remapper. It may pick a
 * versioned companion owner from the current change set, then confirms which class in the
 * hierarchy really declares the member, checking access when searching another group. The
 * confirmed class gets its own strict-mode remapper, whose descriptor mapping is compared with the
 * current class's; a difference or a changed owner yields a ConflictResult, otherwise null.
 * overrideClassInfo stands in for the group's class info whenever the class being remapped is
 * looked up.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadController;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks conflicts and performs necessary remapping.
 */
public class ConflictAwareRemapper extends BaseRemapper {

	private static final Logger2 LOG = Logger2.getLogger("Remapper");
	/**
	 * Set only by the public constructor; strict-mode instances built inside remapMemberReference
	 * leave it null, so they always read class info from their group.
	 */
	private ClassContext overrideClassInfo;

	/**
	 * classInfo must not be null because its group is read before any check, and that group must
	 * not be null either or construction fails.
	 */
	public ConflictAwareRemapper(String className, ClassContext classInfo, ClassVersion version) {
		super(className, classInfo.getGroup(), version);
		this.overrideClassInfo = classInfo;
		if(getModuleGroup() == null) {
			throw new IllegalArgumentException("reload module may not be null");
		}
	}

	/**
	 * Only an exact match on className returns the override; every other name, including versioned
	 * variants, is looked up in the given group.
	 */
	private ClassContext resolveClassInfo(ReloadModuleGroup g, String name) {
		if (overrideClassInfo != null && className.equals(name)) {
			return overrideClassInfo;
		} else {
			return g.getInfo(name);
		}
	}

	/**
	 * Builds the strict-mode remapper used for a confirmed target class; remapMemberReference on
	 * such an instance returns null at once.
	 */
	private ConflictAwareRemapper(String className, ReloadModuleGroup group, ClassVersion version, boolean strictMode) {
		super(className, group, version, strictMode);
	}

	/**
	 * Type names pass through unchanged; owner names in remapMemberReference are mapped through
	 * mapOwner instead.
	 */
	@Override
	public String mapTypeName(String name, boolean cls) {
		return name;
	}

	/*
	 * Checks whether the referenced member needs a conflict method. Returns the
	 * remapped owner and descriptors, or null if no conflict method is needed.
	 */
	public ConflictResult remapMemberReference(String owner, String name, String desc, boolean isStatic, boolean isSpecial) {

		// Array descriptors have no member owner to remap, so they get a null owner and are
		// rejected by the next check.
		String resolvedOwner = ClassNameUtils.isArrayDescriptor(owner) ? null : ReloadController.stripVersion(owner);

		// Names accepted by isJaveleonMember only get through if they are _jr$ig$ or _jr$ip$
		// accessors; any other such name, an excluded owner, or a descriptor holding one of the
		// four excluded fragments ends here.
		if (resolvedOwner == null || NameFilter.isExcludedName(resolvedOwner) || desc.contains(ClassNames.EXCLUDED_DESC_1) || desc.contains(ClassNames.EXCLUDED_DESC_2) || desc.contains(ClassNames.EXCLUDED_DESC_3) || desc.contains(ClassNames.EXCLUDED_DESC_4) || (JaveleonFacade.isJaveleonMember(name) && !(name.startsWith("_jr$ig$") || name.startsWith("_jr$ip$")))) {
			return null;
		}

		// Owners with type arguments are skipped
		if (strictMode || hasTypeArguments(resolvedOwner)) {
		    return null;
		}

		// special case for java.lang.invoke package
		if (("java/lang/invoke/MethodHandle".equals(resolvedOwner) || "java/lang/invoke/VarHandle".equals(resolvedOwner)) && PolymorphicSignatureChecker.isPolymorphicSignature(resolvedOwner, name)) {
		    return null;
		}

		// Both values come from the current class's view; mappedMemberDesc is later compared with
		// the target class's view of the same descriptor.
		String mappedMemberDesc = super.mapDesc(desc);
		String mappedOwner = mapOwner(resolvedOwner);

		String companionOwner = null;
		// The module registry is keyed by dotted names, hence the conversion; the module's
		// container is the first guess for where to search the member.
		ReloadModule lookup = ReloadController.findModuleByName(mappedOwner.replace('/', '.'));
		ReloadModuleGroup companionModule = lookup != null ? lookup.getContainer() : null;
		boolean needTwoWayMapping = ReloadController.isTracked(resolvedOwner);

		// Because && binds tighter than ||, this block runs when mapping left the owner unchanged,
		// or when the name is a _jr$ig$/_jr$ip$ accessor whose owner is not the override class's
		// original name.
		if (mappedOwner.equals(resolvedOwner) || (overrideClassInfo == null || !overrideClassInfo.getOriginalName().equals(resolvedOwner)) && (name.startsWith("_jr$ig$") || name.startsWith("_jr$ip$"))) {
			// For an untracked owner no companion is sought, so the answer depends only on whether
			// the descriptor changed, and the result keeps the unmapped owner.
			if (!needTwoWayMapping) {
				if (mappedMemberDesc.equals(desc)) {
					return null;
				} else {
					return new ConflictResult(className, resolvedOwner, mappedOwner, desc, mappedMemberDesc);
				}
			}
			// The owner is loaded through the current group first, then through whichever group
			// claims it; companionModule is overwritten only in that fallback.
			Class<?> companion = getModuleGroup().loadClass(resolvedOwner);
			if (companion == null) {
				companionModule = getModuleGroup().findGroupFor(resolvedOwner);
				if (companionModule != null) {
					companion = companionModule.loadClass(resolvedOwner);
				}
			}
			// With an active change set, the loaded class's versioned name, in slash form, becomes
			// the companion owner and its reloader replaces the group to search.
			if (companion != null && ReloadController.getCurrentChangeSet() != null) {
				companionOwner = ReloadController.getCurrentChangeSet().getVersionedName(companion).replace('.', '/');
				companionModule = ReloadController.getReloaderForClass(companion);
			}
		}

		ClassContext confirmedMember = null;

		// Confirm member
		String actualOwner = mappedOwner;
		// A "$$C$" marker is removed only to find the module and class info; actualOwner keeps the
		// marked name, and no member lookup happens on this path.
		if (mappedOwner.contains("$$C$")) {
			String actualOwnerName = mappedOwner.replace("$$C$", "");
			lookup = ReloadController.findModuleByName(actualOwnerName.replace('/', '.'));
			if (lookup != null) {
				confirmedMember = resolveClassInfo(lookup.getContainer(), actualOwnerName);
			}
		} else if (JaveleonFacade.isJaveleonMember(name)) {
			// For _jr$ig$ the type comes from the descriptor's field type, for _jr$ip$ from its
			// second argument; the prefix-stripped name with that type's descriptor is then
			// searched in method tables.
			JavaType reference;
			String refName;
			if (name.startsWith("_jr$ig$")) {
				reference = JavaType.parseType(desc).getFieldType();
				refName = StringUtils.stripPrefix(name, "_jr$ig$");
			} else if (name.startsWith("_jr$ip$")) {
				reference = JavaType.parseType(desc).getArgumentTypes()[1];
				refName = StringUtils.stripPrefix(name, "_jr$ip$");
			} else {
				return null;
			}
			// The first search checks access only when a companion owner exists.
			if (companionModule != null) {
				confirmedMember = findMethodInModule(companionModule, mappedOwner, refName, reference.getDescriptor(), isSpecial, companionOwner != null);
				if (needTwoWayMapping && companionOwner != null) {
					// Also try the companion owner
					ClassContext memberFromNewGroup = findMethodInModule(companionModule, companionOwner, refName, reference.getDescriptor(), isSpecial, false);
					// The companion result wins unless both searches found classes with the same
					// original name; if the companion search fails, confirmedMember becomes null
					// even when the first search succeeded.
					if (confirmedMember == null || memberFromNewGroup == null || !confirmedMember.getOriginalName().equals(memberFromNewGroup.getOriginalName())) {
						confirmedMember = memberFromNewGroup;
						actualOwner = companionOwner;
					}
				}
			}
		} else if (companionModule != null) {
			// findMappedMethod searches field tables for the name and descriptor and requires the
			// found field's static flag to equal isStatic.
			confirmedMember = findMappedMethod(companionModule, mappedOwner, name, desc, isStatic, isSpecial, companionOwner != null);
			if (needTwoWayMapping && companionOwner != null) {
				// Also try the companion owner
				ClassContext memberFromNewGroup = findMappedMethod(companionModule, companionOwner, name, desc, isStatic, isSpecial, false);
				if (confirmedMember == null || memberFromNewGroup == null || !confirmedMember.getOriginalName().equals(memberFromNewGroup.getOriginalName())) {
					confirmedMember = memberFromNewGroup;
					actualOwner = companionOwner;
				}
			}
		}

		// With no declaring class found, AspectJ-woven names fall back to a companion owner that
		// differs from the resolved owner; other references need a conflict method only if the
		// descriptor changed, using the mapped owner as both owners.
		if (confirmedMember == null) {
			if (isAspectjMethod(resolvedOwner, name, desc)) {
				if (companionOwner != null && !companionOwner.equals(resolvedOwner)) {
					confirmedMember  = new CompanionInfo(companionOwner, ReloadController.findModuleByName(companionOwner));
					actualOwner = companionOwner;
				} else {
					return null;
				}
			} else {
				if (mappedMemberDesc.equals(desc)) {
					return null;
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Conflict in '" + className + "' for owner '" + resolvedOwner + "' mapped owner '" + mappedOwner + "' with name '" + name + "' and desc '" + desc + "' and mapped desc '" + mappedMemberDesc + "' but actual owner not found");
					}
					return new ConflictResult(className, mappedOwner, mappedOwner, desc, mappedMemberDesc);
				}
			}
		}

		String confirmedName = confirmedMember.getName();
		// A member declared by the class being remapped itself never needs a conflict method.
		if (confirmedName.equals(className)) {
			return null;
		}

		ClassVersion targetVersion = ClassVersion.forClassName(confirmedName);
		// Strict mode stops the nested remapper from recursing; its mapDesc rewrites the
		// descriptor as seen from the confirmed class's own version and group.
		ConflictAwareRemapper targetMapping = new ConflictAwareRemapper(confirmedName, confirmedMember.getGroup(), targetVersion, true);

		String mappedDesc = targetMapping.mapDesc(desc);
		// Example: if both remappers turn "(LFoo;)V" into the same string and no companion owner
		// was chosen, the call stays as it is; otherwise the result carries the target's
		// descriptor as desc and the caller's as mapped desc.
		if (mappedMemberDesc.equals(mappedDesc) && actualOwner.equals(mappedOwner)) {
			return null;
		} else {
			return new ConflictResult(className, actualOwner, mappedOwner, mappedDesc, mappedMemberDesc);
		}

	}

	// check if given method is injected by Aspectj and requires special handling
	private boolean isAspectjMethod(String owner, String name, String desc) {
		// Owner and descriptor are not consulted; the name alone decides.
		return name.startsWith("ajc$") || name.contains("_aroundBody");
	}

	/**
	 * Check if current remapper and another class belong to same module.
	 */
	private boolean isInSameModule(ClassContext ci) {
		// isSameModuleClass needs the very same group instance, compared by reference, and equal
		// names, so it holds only for the current class in its own group.
		return isSameModuleClass(ci.getName(), ci.getGroup(), className, getModuleGroup());
	}

	// Check if two classes belong to same module
	private static boolean isSameModuleClass(String method, ReloadModuleGroup methodModule, String member, ReloadModuleGroup memberModule) {
		if (methodModule != memberModule) {
			return false;
		}

		return method.equals(member);
	}

	private boolean isAccessibleFromModule(ClassContext memberInfo) {
		return AccessChecker.isAccessible(memberInfo.getName(), memberInfo.getGroup(), className, getModuleGroup());
	}

	/*
	 * Checks whether the member's class and the current class are related
	 * closely enough to be treated alike. Both classes must have class file
	 * version 55 (Java 11) or newer.
	 */
	private boolean isCompatibleSuperclass(ClassContext memberInfo) {
		// Both classes must reach version 55; the current class's info goes through
		// resolveClassInfo, so the override is used when set.
		if (memberInfo.getVersion() < 55) {
			return false;
		}
		ClassContext currentInfo = resolveClassInfo(getModuleGroup(), className);

		if (currentInfo.getVersion() < 55) {
			return false;
		}

		// Same superclass
		if (currentInfo.getSuperName() != null && currentInfo.getSuperName().equals(memberInfo.getSuperName())) {
			return true;
		}


		// The version suffix is stripped so the member class name can be compared with plain
		// superclass and member-class names.
		String memberName = ReloadController.stripVersion(memberInfo.getName());
		// Accepted when the member class is the current class's superclass and lists objectName
		// among its member classes.
		if (memberName.equals(currentInfo.getSuperName()) && memberInfo.getMemberClassNames().contains(objectName)) {
			return true;
		}

		// Also accepted the other way round: the member class extends objectName and the current
		// class lists it among its member classes.
		if (objectName.equals(memberInfo.getSuperName()) && currentInfo.getMemberClassNames().contains(memberName)) {
			return true;
		}

		return false;
	}

	// Check if member can be always accessed from current module
	private boolean isKeptMember(ClassContext memberInfo, boolean superCall, int memberAccess) {
		// Checks run in order: force-kept flag, same class or compatible superclass, refusal of
		// hidden members, then ordinary access rules.
		if (AccessFlags.isForceKept(memberAccess)) {
			return true;
		} else {

			if (isInSameModule(memberInfo) || isCompatibleSuperclass(memberInfo)) {
				return true;
			}
			if (AccessFlags.isHidden(memberAccess)) {
				// cannot be inherited/accessed safely => ignore
				return false;
			}

			// Parsed as (superCall && protected) || accessible, so a protected member is kept for
			// super calls even when the module access check fails.
			return superCall && AccessFlags.isProtected(memberAccess) || isAccessibleFromModule(memberInfo);
		}

	}

	// Check if given class can be used from the current module
	private boolean isReachableMember(ClassContext memberInfo) {
		// Same order as isKeptMember, applied to the class's own access flags without the hidden
		// or protected rules.
		if (AccessFlags.isForceKept(memberInfo.getAccessFlags())) {
			return true;
		} else {
			if (isInSameModule(memberInfo) || isCompatibleSuperclass(memberInfo)) {
				return true;
			}
			return isAccessibleFromModule(memberInfo);
		}
	}

	private ClassContext findMethodInModule(ReloadModuleGroup group, String owner, String method, String desc, boolean superCall, boolean newGroup) {
		ClassContext memberInfo = resolveClassInfo(group, owner);

		if (memberInfo == null) {
			return null;
		}
		// Reachability of the owner class is only enforced when searching a new group.
		if (newGroup && !isReachableMember(memberInfo)) {
			return null;
		}

		return findMethodInClass(memberInfo, method, desc, superCall, newGroup);
	}

	private ClassContext findMappedMethod(ReloadModuleGroup group, String owner, String method, String desc, boolean isStatic, boolean superCall, boolean newGroup) {
		ClassContext memberInfo = resolveClassInfo(group, owner);

		if (memberInfo == null) {
			return null;
		}
		if (newGroup && !isReachableMember(memberInfo)) {
			return null;
		}

		return findMethodWithDescriptor(memberInfo, method, desc, isStatic, superCall, newGroup);
	}

	private ClassContext findMethodInClass(ClassContext c, String method, String desc, boolean superCall, boolean newGroup) {
		if (c == null) {
			return null;
		}
		MethodInfo2 methodInfo = c.getMethodTable().findMethod(method, desc);

		if (methodInfo != null) {
			if (newGroup && !isKeptMember(c, superCall, methodInfo.access)) {
				return null;
			}
			return c;
		}
		// Walks up superclasses until getSuperContext yields null; a match that fails the keep
		// check ends the search with null rather than trying ancestors.
		return findMethodInClass(ClassContext.getSuperContext(c), method, desc, superCall, newGroup);
	}
	/*
	 * Try to find matching method with descriptor .
	 * If accessing from certain module, then method must also be accessible.
	 */
	private ClassContext findMethodWithDescriptor(ClassContext c, String member, String desc, boolean isInterfaceMethod, boolean superCall, boolean newGroup) {
		if (c == null) {
			return null;
		}

		FieldInfo field = c.getFieldTable().findField(member, desc);
		// A field with the right name and descriptor but the wrong static flag is skipped and the
		// search goes on in ancestors.
		if (field != null && isInterfaceMethod == field.isStatic()) {
			if (newGroup && !isKeptMember(c, superCall, field.access)) {
				return null;
			}
			return c;
		}

		ClassContext superContext = null;

		// Interfaces skip the superclass walk; they, and classes whose superclass chain finds
		// nothing, fall back to the interface search starting at c itself.
		if (!c.isInterface()) {
			superContext = findMethodWithDescriptor(ClassContext.getSuperContext(c), member, desc, isInterfaceMethod, superCall, newGroup);
		}
		if (superContext == null) {
			superContext = findMethodInSuperInterfaces(c, member, desc);
		}
		return superContext;
	}

	/*
	 * Find method from given class or it's interfaces.
	 */
	private ClassContext findMethodInSuperInterfaces(ClassContext c, String member, String desc) {
		if (c == null) {
			return null;
		}

		FieldInfo field = c.getFieldTable().findField(member, desc);
		// Only non-static, non-private fields count here, and no access check is made.
		if (field != null && !field.isStatic() && !field.isPrivate()) {
			return c;
		}

		// A copy is taken so removing the object class name leaves c's own list untouched.
		List<String> interfaces = new ArrayList<>(c.getInterfaceNames());
		interfaces.remove(ClassNames.OBJECT_CLASS);
		if (interfaces.isEmpty()) {
			return null;
		}

		BaseRemapper m = new BaseRemapper(c.getName(), c.getGroup());
		for (String iface : interfaces) {
			// Each interface name is mapped from c's point of view before lookup.
			iface = m.mapOwner(iface);

			ClassContext interfaceInfo = null;
			// Plain names are resolved through the module registry; any other name is loaded
			// through c's lookup and its info built from the loaded class.
			if (NameFilter.isPlainName(iface)) {
				ReloadModule ifaceModule = ReloadController.findModuleByName(iface.replace('/', '.'));
				if (ifaceModule != null) {
					interfaceInfo = resolveClassInfo(ifaceModule.getContainer(), iface);
				}
			} else {
				Class<?> groupClass = c.getLookup().loadClass(iface);
				if (groupClass != null) {
					interfaceInfo = ClassContext.fromClass(groupClass);
				}
			}
			if (interfaceInfo != null) {
				// Depth-first: the first interface, in list order, whose hierarchy has a match
				// wins.
				ClassContext result = findMethodInSuperInterfaces(interfaceInfo, member, desc);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private static boolean hasTypeArguments(String owner) {
	    // Any '>' anywhere in the owner counts as type arguments.
	    return owner.indexOf('>') != -1;
	}
}
