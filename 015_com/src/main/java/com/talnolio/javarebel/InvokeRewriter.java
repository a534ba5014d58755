/*
 * Rewrites field instructions in instrumented code into reload-aware calls or accesses.
 * rewriteFieldInstruction is the entry point. Instance reads and writes become static dispatch
 * calls named by dispatchName and dispatchDescriptor. Static accesses go to rewriteFieldAccess,
 * which resolves the field against this class, loaded classes and the versions of the owner's
 * group. emitFieldAccess then uses the resolved member to choose between a hook call, a redirect,
 * a patch, an encoded accessor call or a plain access on the marked owner. Accessors that need a
 * cast are generated once for each opcode and member and cached in accessorNames.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.Changeset;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.VersionRegistry;
import java.util.HashMap;

public final class InvokeRewriter {

  private final ClassContext classContext;
  private final ClassNameRemapper remapper;
  /**
   * Maps an opcode and member to an accessor already generated; it is null when caching is off,
   * and casting accesses are then emitted inline.
   */
  private final HashMap<AccessorKey, String> accessorNames;

  InvokeRewriter(final ClassContext classContext) {
    this.classContext = classContext;
    accessorNames = classContext.getOptions().isCacheEnabled() ? new HashMap<AccessorKey, String>() : null;
    final VersionRegistry registry = classContext.getOptions().getRegistry();
    // The remapper exists only for classes that are not excluded and have a changeset; when it is
    // null, resolveInLoadedClass and isRedirected return early.
    remapper = !classContext.isExcluded() && classContext.getChangeset() != null
      ? new ClassNameRemapper(classContext.getInternalName(), classContext.getNameContext(), registry)
      : null;
  }

  public boolean rewriteFieldInstruction(MethodVisitorInterface mv, int opcode, String owner, String name, String desc) {
    boolean handled = false;
    // Ignored members return false, meaning no replacement was emitted for the instruction.
    if (classContext.isIgnored(owner, name, desc)) {
      return false;
    }

    // Only the four field opcodes are handled; any other opcode leaves handled false.
    switch (opcode) {
      case Opcodes.GETSTATIC:
      case Opcodes.PUTSTATIC: {
        handled = rewriteFieldAccess(mv, opcode, owner, name, desc);
        break;
      }
      case Opcodes.GETFIELD: {
        // GETFIELD and PUTFIELD always become a static call on the owner and report handled, with
        // no resolution step.
        handled = rewriteGetterCall(mv, owner, name, desc);
        break;
      }
      case Opcodes.PUTFIELD: {
        handled = rewriteSetterCall(mv, owner, name, desc);
        break;
      }
    }
    return handled;
  }

  public boolean injectReloadCheck(final MethodVisitorInterface mv, final Label defaultBlock) {

    // Only classes whose internal name ClassNameMapper accepts get a reload check.
    if (!ClassNameMapper.isInternalName(classContext.getInternalName())) {
      return false;
    }

    // Collect patch calls for static fields whose resolved owner is another class
    final MethodNode method = new MethodNode();

    // Each static member with a recorded instruction contributes a patch sequence: its
    // instruction, conversion through emitValueOf when isWide holds, the marked owner type, the
    // field name, and then applyPatch.
    for (MemberInfo field : classContext.getClassNode().getMembers()) {

      if (field.isStatic() && field.insn != null) {
        ResolvedMember resolvedField = resolveMember(classContext.getClassName(), field.getName(), field.getDescriptor());
        if (classContext.getClassInfo().getName().equals(resolvedField.getInternalName())) {
          continue;
        }
        method.add(field.insn);
        if (field.isWide()) {
          PrimitiveType.valueOf(field.getDescriptor()).emitValueOf(method);
        }
        method.add(TypeDescriptor.fromInternalName(ClassNameRemapper.markString(resolvedField.getInternalName())));
        method.add(field.getName());
        PatchHelper.applyPatch(method);
      }
    }

    // When nothing was collected, nothing is emitted and false is returned. Otherwise the
    // collected code runs only while the class's _jr$isRel flag is zero; a nonzero flag jumps to
    // defaultBlock.
    if (method.code.size() != 0) {
      mv.visitLdcType(TypeDescriptor.fromInternalName(classContext.getInternalName()));
      mv.visitFieldInsn(Opcodes.GETFIELD, ConstantHolder.HELPER_OWNER, "_jr$isRel", "Z");
      mv.visitJumpInsn(Opcodes.IFNE, defaultBlock);
      method.code.emitTo(mv);
      return true;
    } else {
      return false;
    }
  }


  private boolean rewriteGetterCall(MethodVisitorInterface mv, String owner, String name, String desc) {
    // Example: a read of int field count on owner becomes INVOKESTATIC owner._jr$ig$count with
    // descriptor "(" + OBJECT_TYPE + ")I".
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, dispatchName(name, true), dispatchDescriptor(desc, true), false);
    return true;
  }

  private boolean rewriteSetterCall(MethodVisitorInterface mv, String owner, String name, String desc) {
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, dispatchName(name, false), dispatchDescriptor(desc, false), false);
    return true;
  }

  private boolean rewriteFieldAccess(MethodVisitorInterface mv, int opcode, String owner, String name, String desc) {
    final Changeset registry = classContext.getChangeset();
    // Static accesses keep the original instruction when there is no changeset or the class is
    // excluded or broken.
    if (registry == null || classContext.isExcluded() || classContext.isBroken()) {
      return false;
    }

    // An enabled class reading or writing its own static fields keeps the plain instruction.
    if (classContext.getClassName().equals(owner) && classContext.isEnabled()) {
      return false;
    }

    ResolvedMember resolved = resolveMember(owner, name, desc);

    if (resolved == null) {
      // an unresolved field is still handled when its type has a version
      if (!desc.endsWith(";")) return false;

      final TypeDescriptor type = TypeDescriptor.fromDescriptor(desc);
      ReloadModuleGroup ownerInfo = registry.getLoader().groupFor(type.getClassName());
      // The changeset's own loader group is used when no group is mapped for the field's type.
      if (ownerInfo == null) {
        ownerInfo = registry.getLoader();
      }
      if (VersionRegistry.hasVersion(ownerInfo, type.getClassName())) {
        final String remappedOwner = remapper != null ? remapper.mapName(owner) : owner;
        // Builds a public static member with kind 1 and no changeset; because it has no changeset,
        // isRedirected returns true for it whenever a remapper exists.
        resolved = new ResolvedMember(remappedOwner, 1, new MemberInfo(name, desc, Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC, -1, null), null);
      } else {
        return false;
      }

    } else {
      // Bridge members are not rewritten.
      if (DescriptorHelper.isBridge(resolved.member)) {
        return false;
      }
    }

    final TypeDescriptor type = TypeDescriptor.fromDescriptor(desc);
    // Arrays are compared by element type. For example, [[Lfoo/Bar; gives dimensions 2 and element
    // Lfoo/Bar;, and the two dimensions are applied again after the comparison.
    final int dimensions = type.getSort() == Type.ARRAY ? type.getDimensions() : 0;
    TypeDescriptor unmapped = type.getSort() == Type.ARRAY ? type.getElementType() : type;

    final TypeDescriptor returnType;
    final TypeDescriptor resolvedDesc = resolved.getDescriptorType();
    returnType = resolvedDesc.getSort() == Type.ARRAY ? resolvedDesc.getElementType() : resolvedDesc;

    // A cast is needed when the declared element type differs from the resolved one, and still
    // differs after the declared type is remapped.
    boolean needsCast = !unmapped.equals(returnType);
    if (!needsCast && remapper != null) {
      needsCast = !((TypeDescriptor) remapper.remapObject(unmapped)).equals(returnType);
    }

    // suffix is the resolved type with the marker applied; its descriptor is the one written on
    // the emitted instruction.
    TypeDescriptor suffix = ClassNameRemapper.markType(returnType);

    if (dimensions > 0) {
      unmapped = TypeHelper.arrayOf(dimensions, unmapped);
      suffix = TypeHelper.arrayOf(dimensions, suffix);
    }

    // Accesses that need no cast, and all accesses when caching is off, are emitted inline at the
    // call site.
    if (!needsCast || accessorNames == null) {
      emitFieldAccess(mv, opcode, name, owner, resolved, unmapped, needsCast, suffix, suffix.getDescriptorString());
    } else {
      // casting accesses go through a cached synthetic accessor method
      final AccessorKey key = new AccessorKey(opcode, resolved);
      String accessorName = accessorNames.get(key);
      // Example: GETSTATIC of Ljava/util/List; gives ()Ljava/util/List;, and PUTSTATIC of the same
      // field gives (Ljava/util/List;)V.
      final String accessorDesc = opcode == Opcodes.GETSTATIC ? "()" + desc : "(" + desc + ")V";

      if (accessorName == null) {
        // Names are numbered by cache size, and getters and setters share the counter: the first
        // getter is _jr$$sg$0 and a setter created next is _jr$$sp$1.
        accessorName = opcode == Opcodes.GETSTATIC ? "_jr$$sg$" + accessorNames.size() : "_jr$$sp$" + accessorNames.size();
        final MethodVisitorInterface accessor = classContext
          .getClassWriter().visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, accessorName, accessorDesc, null, null);
        accessor.visitCode();
        if (opcode == Opcodes.PUTSTATIC) {
          // A setter receives the value as parameter 0 and loads it before the access code stores
          // it.
          accessor.visitVarInsn(Opcodes.ALOAD, 0);
        }
        emitFieldAccess(accessor, opcode, name, owner, resolved, unmapped, needsCast, suffix, suffix.getDescriptorString());
        // Getters return with ARETURN, so this path expects a reference-typed field.
        accessor.visitInsn(opcode == Opcodes.PUTSTATIC ? Opcodes.RETURN : Opcodes.ARETURN);
        accessor.visitMaxs(3, 2);
        accessor.visitEnd();
        accessorNames.put(key, accessorName);
      }
      // The original instruction is replaced by a static call to the cached accessor in this
      // class.
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, classContext.getClassName(), accessorName, accessorDesc, false);
    }
    return true;
  }

  /**
   * No remapper means false, and an owner with no changeset means true. Otherwise both the
   * resolved class and the mapped owner must be current versions in their groups for the original
   * owner to be used directly.
   */
  private boolean isRedirected(final String owner, final ResolvedMember resolved) {

    if (remapper == null) {
      return false;
    }

    if (resolved.getOwnerClass() == null) {
      return true;
    }

    if (!VersionRegistry.isCurrent(resolved.getInternalName(), resolved.getOwnerClass().getLoader())) {
      return false;
    }

    final String mappedOwner = remapper.mapName(owner);
    // When the owner has no group of its own, the lookup falls back to the remapper's context.
    ReloadModuleGroup nameContext = remapper.getContext().groupFor(owner);
    if (nameContext == null) {
      nameContext = remapper.getContext();
    }

    if (!VersionRegistry.isCurrent(mappedOwner, nameContext)) {
      return false;
    }
    
    return true;
  }

  /**
   * Emits the access for one static field. For PUTSTATIC the value is already on the stack and any
   * cast comes first; for GETSTATIC any cast follows the load.
   */
  private void emitFieldAccess(
    final MethodVisitorInterface mv,
    final int opcode,
    final String name,
    String owner,
    final ResolvedMember resolved,
    final TypeDescriptor desc,
    boolean needsCast,
    final TypeDescriptor suffix,
    final String actualDescription) {

    if (opcode == Opcodes.PUTSTATIC) {
      if (needsCast && !sameErasedType(desc, suffix)) {
        emitErasureCast(mv, suffix);
      }

      // A patched class writing its own field goes through the store hook, with the type, name and
      // descriptor pushed after the value.
      if (classContext.getInternalName().equals(resolved.getInternalName()) && classContext.isPatched()) {
        if (resolved.isStaticMember()) {
          // When isStaticMember holds, the value is converted with emitValueOf before the hook
          // receives it.
          PrimitiveType.valueOf(resolved.member.getDescriptor()).emitValueOf(mv);
        }
        mv.visitLdcType(TypeDescriptor.fromInternalName(resolved.getInternalName()));
        mv.visitLdcString(name);
        EmitHelper.emitNameArg(mv, actualDescription);
        HookHelper.emitStoreHook(mv);

      } else {
        if (isRedirected(owner, resolved)) {
          mv.visitFieldInsn(Opcodes.PUTSTATIC, owner, name, actualDescription);

        } else if (AccessFlags.isInterface(resolved.getKind()) && !isAccessible(resolved) && resolved.isOverridden()) {
          // Interface fields that are not visible from this class and have a registered redirect
          // are written through RedirectHelper.
          RedirectHelper.emitRedirectSet(mv, resolved.getInternalName(), name, actualDescription);

        } else if (AccessFlags.isFinalAccess(resolved.getMemberAccess())) {
          // Final fields of this class are stored on the marked owner; final fields of other
          // classes are written by applyPatch after the value, the owner type and the name.
          if (resolved.getInternalName().equals(classContext.getInternalName())) {
            mv.visitFieldInsn(Opcodes.PUTSTATIC, ClassNameRemapper.markString(resolved.getInternalName()), name, actualDescription);
          } else {
            if (resolved.isStaticMember()) {
              PrimitiveType.valueOf(resolved.member.getDescriptor()).emitValueOf(mv);
            }
            mv.visitLdcType(TypeDescriptor.fromInternalName(ClassNameRemapper.markString(resolved.getInternalName())));
            mv.visitLdcString(name);
            PatchHelper.applyPatch(mv);
          }
        } else {
          // Non-public fields are written through an encoded static setter on the marked owner;
          // public fields are stored directly.
          if (!AccessFlags.isPublicAccess(resolved.getMemberAccess())) {
            mv.visitMethodInsn(
              Opcodes.INVOKESTATIC, ClassNameRemapper.markString(resolved.getInternalName()),
              DescriptorHelper.encodeName(name, false),
              DescriptorHelper.encodeDescriptor(actualDescription, false), false);
          } else {
            mv.visitFieldInsn(Opcodes.PUTSTATIC, ClassNameRemapper.markString(resolved.getInternalName()), name, actualDescription);
          }
        }
      }

    } else {
      if (classContext.getInternalName().equals(resolved.getInternalName()) && classContext.isPatched()) {
        mv.visitLdcType(TypeDescriptor.fromInternalName(resolved.getInternalName()));
        mv.visitLdcString(name);
        EmitHelper.emitNameArg(mv, actualDescription);
        HookHelper.emitLoadHook(mv);
        if (resolved.isStaticMember()) {
          PrimitiveType.valueOf(resolved.member.getDescriptor()).emitUnbox(mv);
        } else if (!desc.getDescriptorString().equals(ConstantHolder.OBJECT_TYPE)) {
          // the hook returns an Object, so cast it to the field type
          needsCast = false;
          // Clearing needsCast above stops the final cast check below from emitting a second cast.
          emitErasureCast(mv, desc);
        }

      } else {
        if (isRedirected(owner, resolved)) {
          mv.visitFieldInsn(Opcodes.GETSTATIC, owner, name, actualDescription);
        } else {
          if (AccessFlags.isInterface(resolved.getKind()) && !isAccessible(resolved) && resolved.isOverridden()) {
            RedirectHelper.emitRedirectGet(mv, resolved.getInternalName(), name, actualDescription);
          } else if (!AccessFlags.isPublicAccess(resolved.getMemberAccess())) {
            mv.visitMethodInsn(
              Opcodes.INVOKESTATIC, ClassNameRemapper.markString(resolved.getInternalName()),
              DescriptorHelper.encodeName(name, true),
              DescriptorHelper.encodeDescriptor(actualDescription, true), false);
          } else {
            mv.visitFieldInsn(Opcodes.GETSTATIC, ClassNameRemapper.markString(resolved.getInternalName()), name, actualDescription);
          }
        }
      }

      // No cast is emitted when the two types name the same class once unmarked.
      if (needsCast && !sameErasedType(desc, suffix)) {
        emitErasureCast(mv, desc);
      }
    }

  }

  /**
   * Asks NameProbe whether the resolved owner is visible from this class within its name context.
   */
  private boolean isAccessible(final ResolvedMember resolved) {
    return NameProbe.isVisibleFrom(resolved.getInternalName(), resolved.getOwnerInfo(), classContext.getClassName(),
                                   classContext.getNameContext());
  }

  /**
   * Checks that type and erased type still describe the same object when unmarked.
   */
  private boolean sameErasedType(final TypeDescriptor type, final TypeDescriptor erased) {
    // Equal types return before the remapper is consulted.
    if (type.equals(erased)) {
      return true;
    } else {
      return remapper.unmapName(type.getDescriptorString()).equals(remapper.unmapName(erased.getDescriptorString()));
    }
  }

  /**
   * Casts to the unmapped type with the marker applied again, passing the method owner and class
   * name on to CastHelper.
   */
  private void emitErasureCast(final MethodVisitorInterface mv, final TypeDescriptor type) {
    CastHelper.emitCheckcast(
      mv,
      ClassNameRemapper.markType(TypeDescriptor.fromDescriptor(remapper.unmapName(type.getDescriptorString()))),
      classContext.getMethodOwner(),
      classContext.getClassName());
  }

  /**
   * Searches this class first, then each super name in order, then the outer class; the first
   * match wins, and a miss everywhere returns null.
   */
  private ResolvedMember resolveFromOwner(final String name, final String desc) {

    final Changeset changeset = classContext.getChangeset();
    MemberInfo member = classContext.getClassNode().findMember(name, desc);
    if (member != null) {
      return new ResolvedMember(classContext.getInternalName(), classContext.getClassInfo().getKind(), member, changeset, remapper);
    } else {
      for (String superClass : classContext.getSuperNames()) {
        final ResolvedMember memberInfo = resolveInLoadedClass(superClass, name, desc, changeset);
        if (memberInfo != null) {
          return memberInfo;
        }
      }
      return resolveInLoadedClass(classContext.getOuterName(), name, desc, changeset);
    }

  }

  /**
   * Members of this class resolve through resolveFromOwner; members of other owners resolve
   * through resolveInLoadedClass.
   */
  private ResolvedMember resolveMember(String owner, String name, String desc) {

    final ResolvedMember orig = owner.equals(classContext.getClassName())
      ? resolveFromOwner(name, desc)
      : resolveInLoadedClass(owner, name, desc, classContext.getChangeset());

    if (orig == null) {
      return null;

    } else if (AccessFlags.hasFlag(orig.getMemberAccess(), Opcodes.ACC_ENUM)) {
      // Enum members are returned as found, without the version search.
      return orig;

    } else {
      // look the member up in every version of the owner class in its group
      ReloadModuleGroup group = orig.classInfo.getLoader();
      // The marker is stripped so each changeset can build its versioned name from the plain class
      // name.
      String absoluteName = com.talnolio.reload.ReloadSupport.stripMarker(orig.className);

      // The first version in the group's order that declares the same name and descriptor wins; if
      // none does, the original result is returned.
      for (final Changeset changeset : group.getVersions()) {
        final String versionedName = changeset.getVersionedClassName(absoluteName);
        final DependencyInfo newClassInfo = group.getClassInfo(versionedName);
        if (newClassInfo != null) {
          final MemberInfo newMember = newClassInfo.getMethodTable().findMember(orig.member.getName(), orig.member.getDescriptor());
          if (newMember != null) {
            return new ResolvedMember(versionedName, newClassInfo.getKind(), newMember, changeset);
          }
        }
      }
      return orig;
    }

  }

  /**
   * Returns null when there is no remapper. The owner's class is found either as a module under
   * the mapped dotted name or as a versioned name in its group, and then that class and its
   * supertypes are searched.
   */
  private ResolvedMember resolveInLoadedClass(final String owner, final String name, final String desc, final Changeset changeset) {
    if (remapper == null) {
      return null;
    }
    final String ownerName = remapper.mapName(owner).replace('/', '.');

    // first search for a module with the given name
    Changeset info = ClassReloader.findModuleByName(ownerName);

    if (info == null) {
      // or fall back to searching from group of the current changeset
      ReloadModuleGroup nameContext = changeset.getLoader().groupFor(owner);
      if (nameContext == null)
        nameContext = changeset.getLoader();
      final VersionRegistry context = VersionRegistry.getContextByName(nameContext, ownerName);
      final String versionedName = context != null ? context.versionedName(ownerName, nameContext) : ownerName;
      info = nameContext.findVersion(versionedName);
    }

    if (info != null) {
      final String versionedName = info.getVersionedClassName(owner);
      DependencyInfo declaredInfo = info.getLoader().getClassInfo(versionedName);
      if (declaredInfo == null && ClassNameMapper.isInternalName(versionedName)) {
        // A name that passes isInternalName but has no class info is treated as an error and
        // throws.
        throw new IllegalStateException("missing class info for " + versionedName);
      }
      final ResolvedMember resolved = resolveInSuperclasses(declaredInfo, name, desc);
      if (resolved != null) {
        return resolved;
      }
    }

    return null;
  }

  private ResolvedMember findDeclaredMember(DependencyInfo info, String name, String desc) {
    if (info != null) {
      final MemberInfo info1 = info.getMethodTable().findMember(name, desc);
      if (info1 != null) {
        return new ResolvedMember(info.getName(), info.getKind(), info1, info.getChangeset());
      }
    }

    return null;
  }

  /**
   * Searches depth first: the class itself, then each interface recursively in declared order,
   * then the superclass; a null class info ends that branch.
   */
  private ResolvedMember resolveInSuperclasses(DependencyInfo info, String name, String desc) {
    if (info == null) {
      return null;
    } else {
      final ResolvedMember resolved = findDeclaredMember(info, name, desc);
      if (resolved != null) {
        return resolved;
      } else {
        VersionRegistry registry = VersionRegistry.getContextByName(info.getGroup(), info.getFullName().replace('/', '.'));
        for (String interfaze : info.getInterfaceNames()) {
          ResolvedMember superResolved = resolveInSuperclasses(findClassInfo(registry, interfaze, info.getChangeset()), name, desc);
          if (superResolved != null) {
            return superResolved;
          }
        }
        return resolveInSuperclasses(findClassInfo(registry, info.getSuperName(), info.getChangeset()), name, desc);
      }

    }
  }

  /**
   * This class's own info is returned directly. Other names are looked up in their group, under
   * the registry's versioned name when a registry exists, or under the remapped name otherwise.
   */
  private DependencyInfo findClassInfo(VersionRegistry registry, String name, Changeset changeset) {
    if (name.equals(classContext.getClassName())) {
      return classContext.getClassInfo();
    } else {
      ReloadModuleGroup loaderHolder = changeset.getLoader().groupFor(name);
      if (loaderHolder == null)
        loaderHolder = changeset.getLoader();
      final String versionedName = registry != null ? registry.versionedName(name.replace('/', '.'), loaderHolder) : remapper.mapName(name);
      return loaderHolder != null ? loaderHolder.getClassInfo(versionedName) : null;
    }
  }


  /**
   * Returns the name that field dispatch methods should be stored under
   *
   * @param fieldName Name of the field
   * @param gettter   True for a getter, false for a setter.
   */
  public static String dispatchName(String fieldName, boolean gettter) {
    String prefix = gettter ? "_jr$ig$" : "_jr$ip$";
    return prefix + fieldName;
  }

  /**
   * Example: for desc J the getter descriptor is "(" + OBJECT_TYPE + ")J" and the setter
   * descriptor is "(" + OBJECT_TYPE + "J)V".
   */
  public static String dispatchDescriptor(String desc, boolean getter) {
    return getter ? "(" + ConstantHolder.OBJECT_TYPE + ")" + desc : "(" + ConstantHolder.OBJECT_TYPE + desc + ")V";
  }

  /**
   * Makes the flags static and synthetic, dropping final, volatile and transient.
   */
  public static int adjustAccessFlags(int access) {
    // Example: ACC_PRIVATE | ACC_FINAL becomes ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC.
    return Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | access & ~(Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT);
  }

  /**
   * Instance members are always rewritten. Static members are never rewritten in interfaces, are
   * always rewritten in hot-reloadable classes, and otherwise are rewritten only when
   * JavaVersionCheck.isModern is false.
   */
  public static boolean shouldRewrite(final ClassNode classNode, final MemberInfo memberInfo) {
    if (!memberInfo.isStatic()) {
      return true;
    } else if (ClassFlags.isInterface(classNode.getAccess())) {
      return false;
    } else if (classNode.isHotReloadable()) {
      return true;
    } else {
      return !JavaVersionCheck.isModern();
    }
  }

}
