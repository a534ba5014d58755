/*
 * Redirects field-access instructions while a class's bytecode is rewritten for reloading.
 * rewriteInsn is the entry point: instance gets and puts become static calls to prefixed accessor
 * methods, and static gets and puts go through redirectAccess. That method resolves the field
 * across the versions of its owner, decides whether a type conversion is needed, and lets
 * emitAccess choose a direct instruction, reflection, a companion accessor or a stub. Resolution
 * walks the current class, its interfaces and its superclass through searchHierarchy. The optional
 * cache shares generated private accessors between identical accesses within one class, and
 * insertRelCheck separately emits code that copies final constants to their resolved owners.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

/**
 * Rewrites field-access instructions so that they route through accessor methods
 * (getter/setter stubs).
 */
public final class FieldAccessRewriter {

    /**
     * Visitor of the class being rewritten; it supplies the class name, hierarchy and reload
     * context, and the class writer that receives generated accessors.
     */
    private final ExtendedClassVisitor context;
    /**
     * Maps an opcode plus a resolved field to the name of a generated private accessor. It is null
     * unless the class filter enables final checking, and then every access that needs conversion
     * is emitted inline instead.
     */
    private final HashMap<AccessorKey, String> cache;
    private final ClassRemapper remapper;

    FieldAccessRewriter(ExtendedClassVisitor context) {
        this.context = context;
        this.cache = context.getClassFilter().isCheckFinal() ? new HashMap<AccessorKey, String>() : null;
        ClassVersions cv = context.getClassFilter().getConfig();
        // The remapper is null before reload or when there is no reload context. Later code treats
        // a null remapper as no remapping: resolveInOwner finds nothing and needsRedirect answers
        // false.
        this.remapper = context.isBeforeReload() || context.getReloadContext() == null ? null : new ClassRemapper(context.getClassName(), context.getReloadRoot(), cv);
    }

    /**
     * Rewrites a single field-access instruction (GETFIELD/PUTFIELD/GETSTATIC/PUTSTATIC)
     * so it goes through an accessor method when needed.
     *
     * @return true if the instruction was fully handled (caller should skip emitting the original)
     */
    public boolean rewriteInsn(MethodVisitor mv, int opcode, String owner, String name, String desc) {
        // Fields the visitor keeps are not rewritten, and false tells the caller to emit the
        // original instruction.
        if (context.shouldKeepField(owner, name, desc)) {
            return false;
        }
        switch (opcode) {
        // Instance gets and puts are always replaced by a static call on the same owner, so they
        // always count as handled.
        case Opcodes.GETFIELD:
            rewriteGetField(mv, owner, name, desc);
            return true;
        case Opcodes.GETSTATIC:
        case Opcodes.PUTSTATIC:
            // A static access can still fall back to the original instruction when redirectAccess
            // declines.
            return redirectAccess(mv, opcode, owner, name, desc);
        case Opcodes.PUTFIELD:
            rewritePutField(mv, owner, name, desc);
            return true;
        }
        // Any other opcode is left to the caller.
        return false;
    }


    /**
     * Emits code that copies the constant values of final fields to their owners,
     * skipped when the _jr$isRel flag is set.
     */
    public boolean insertRelCheck(MethodVisitor mv, Label label) {
        // Untracked class names get no copy code, and the caller is told that nothing was emitted.
        if (!NameUtil.isTrackedName(context.getClassName())) {
          return false;
        }
        // Instructions are collected in a separate block first, so the flag test is only emitted
        // when at least one field needs copying.
        CodeBlock cb = new CodeBlock();
        
        for (MemberInfo2 e : context.getOwnerInfo().getFields()) { // static fields: the copies are putStatic
            // Only final fields that carry a constant value are copied. For example, a final int
            // with constant 5 pushes 5, boxes it when the field has a short name, and then pushes
            // the marked owner class and the field name before calling the static store helper.
            if (e.isFinal() && e.constantValue != null) {
              ResolvedMember m = resolve(context.getClassName(), e.getName(), e.getDescriptor());
                // A field whose resolved owner is the loader info's own class needs no copy.
                if (context.getLoaderInfo().getName().equals(m.internalOwner())) {
                    continue;
                }
                cb.visitLdcInsn(e.constantValue);
                if (e.isShortName()) {
                  PrimitiveType.valueOf(e.getDescriptor()).emitBox(cb);
                }

                cb.visitLdcInsn(TypeDescriptor.getObjectType(ClassRemapper.markString(m.internalOwner())));
                cb.visitLdcInsn(e.getName());
                StaticFieldEmitter.emitPutStatic(cb);
            }
        }
        
        // The caller must place label after this code. The IFNE branches to it, so the copies run
        // only when the flag reads zero.
        if (cb.instructions.size() != 0) {
           // jump over the copy code when _jr$isRel is set
           mv.visitLdcInsn(TypeDescriptor.getObjectType(context.getClassName()));
           mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
           mv.visitJumpInsn(Opcodes.IFNE, label);
           cb.instructions.accept(mv);
           return true;
        }
        return false;
    }

    // --- Static helpers ---

    public static String prefixName(String name, boolean get) {
        // Example: name "count" gives "_jr$ig$count" for the getter and "_jr$ip$count" for the
        // setter; these are the names rewriteGetField and rewritePutField call.
        return (get ? "_jr$ig$" : "_jr$ip$") + name;
    }

    /**
     * Both forms take the holder descriptor as their first parameter. For original "I", the getter
     * is "(" + holder + ")I" and the setter is "(" + holder + "I)V", so a setter receives the
     * holder and then the new value.
     */
    public static String descriptorFor(String original, boolean get) {
        if (get) {
            return "(" + ClassSetHolder.HOLDER_DESC + ")" + original;
        } else {
            return "(" + ClassSetHolder.HOLDER_DESC + original + ")V";
        }
    }

    /**
     * Strip ACC_FINAL, ACC_VOLATILE, ACC_TRANSIENT; add ACC_SYNTHETIC | ACC_STATIC
     */
    public static int fixAccess(int flags) {
        // Operator precedence makes this 0x1008 | (flags & ~0xd0). For example, private final
        // 0x0012 becomes 0x0002 and then 0x100A.
        return 0x1008 | flags & ~0xd0;
    }

    /**
     * Non-final fields can always be redirected. Final ones can never be redirected for Java 9 or
     * later class versions, can always be redirected in reloadable classes, and otherwise only
     * when the VM is not HotSpot.
     */
    public static boolean isRedirectable(ClassDescriptor4 classDesc, MemberInfo2 member) {
        if (!member.isFinal()) {
            return true;
        }
        if (ClassVersionCheck.isJava9OrLater(classDesc.getClassVersion())) {
            return false;
        }
        if (classDesc.isReloadable()) {
            return true;
        }
        return !EnvironmentCheck.isHotSpotVm();
    }

    // --- Private rewrite methods ---

    private void rewriteGetField(MethodVisitor mv, String owner, String name, String desc) {
        String newOwner = owner;
        // The owner is kept, and the receiver already on the stack becomes the holder argument of
        // the (holder)type getter.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, newOwner, prefixName(name, true), descriptorFor(desc, true), false);
    }

    private void rewritePutField(MethodVisitor mv, String owner, String name, String desc) {
        String newOwner = owner;
        // For a put, the stack already holds the receiver and then the value, which matches the
        // (holder, value)V setter descriptor.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, newOwner, prefixName(name, false), descriptorFor(desc, false), false);
    }

    private boolean redirectAccess(MethodVisitor mv, int opcode, String owner, String name, String desc) {
        MarkerContext reloadContext = context.getReloadContext();
        // There is no redirect before reload, without a reload context, or in synthetic classes;
        // the original static instruction is kept.
        if (reloadContext == null || context.isBeforeReload() || context.isSynthetic()) {
            return false;
        }

        // An enum's accesses to its own static fields stay untouched.
        if (context.getClassName().equals(owner) && context.isEnumType()) {
            return false;
        }

        boolean isPutStatic = opcode == Opcodes.PUTSTATIC;
        ResolvedMember m = resolve(owner, name, desc);

        // An unresolved field is only redirected when its type is an object type whose class has a
        // version in the reload context's module group, or in the loader itself. In that case a
        // public static member is built on the remapped owner.
        if (m == null) {
            if (!desc.endsWith(";")) {
                return false;
            }

            TypeDescriptor type = TypeDescriptor.getType(desc);
            ReloadModuleGroup mg = reloadContext.getLoader().findModuleGroup(type.getClassName());
            if (mg == null) mg = reloadContext.getLoader();

            if (!ClassVersions.hasVersion(mg, type.getClassName())) {
              return false;
            }

            String newOwner = remapper != null ? remapper.map(owner) :  owner;
            m = new ResolvedMember(newOwner, Opcodes.ACC_PUBLIC, new MemberInfo2(name, desc, Opcodes.ACC_PUBLIC|Opcodes.ACC_STATIC, -1, null), null);
        } else if (FieldStubEmitter.isSyntheticField(m.member)) {
            return false;
        }


        TypeDescriptor ftype = TypeDescriptor.getType(desc);
        // Arrays are compared by element type. For example, "[[Lp/A;" gives depth 2 and element
        // "Lp/A;", which is wrapped back to two dimensions after the comparison.
        int arrayDepth = ftype.getSort() == TypeDescriptor.ARRAY ? ftype.getDimensions() : 0;

        if (ftype.getSort() == TypeDescriptor.ARRAY) {
            ftype = ftype.getElementType();
        }

        TypeDescriptor originalType = m.getReturnType();
        if (originalType.getSort() == TypeDescriptor.ARRAY) {
          originalType = originalType.getElementType();
        }

        // A conversion is needed when the instruction's type differs from the resolved field's
        // type, or when the two match but the remapped instruction type no longer equals the
        // field's type.
        boolean insertCheckCast = !ftype.equals(originalType);

        if (!insertCheckCast && remapper != null) {
          insertCheckCast = ((TypeDescriptor)remapper.mapValue(ftype)).equals(originalType) == false;
        }

        // The marked form of the field type becomes the descriptor used for the actual access.
        TypeDescriptor markedType = ClassRemapper.markType(originalType);
        if (arrayDepth > 0) {
          ftype = BytecodeHelper.arrayOf(arrayDepth, ftype);
          markedType = BytecodeHelper.arrayOf(arrayDepth, markedType);
        }

        // With caching, each distinct (opcode, field) pair gets one private static accessor per
        // class. Names count up with the cache size, so the first getter is "_jr$$sg$0"; entries
        // are never removed, so the names stay unique.
        if (insertCheckCast && cache != null) {
            // the access is generated once into a private synthetic accessor and reused
            AccessorKey key = new AccessorKey(opcode, m);
            String methodName = cache.get(key);
            // The accessor keeps the instruction's own stack shape: a put takes the value and
            // returns void, and a get takes nothing and returns the value.
            String methodDesc = isPutStatic ? "(" + desc + ")V" : "()" + desc;
            if (methodName == null) {
                methodName = isPutStatic ? "_jr$$sp$" + cache.size() : "_jr$$sg$" + cache.size();
                MethodVisitor accessor = context.getClassPath().visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, methodName, methodDesc, null, null);
                accessor.visitCode();
                if (isPutStatic) {
                    // The setter's value is its first parameter and is loaded before the store.
                    accessor.visitVarInsn(Opcodes.ALOAD, 0);
                }
                emitAccess(accessor, opcode, name, owner, m, ftype, insertCheckCast, markedType, markedType.getDescriptor());
                accessor.visitInsn(isPutStatic ? Opcodes.RETURN : Opcodes.ARETURN);
                accessor.visitMaxs(3, 2);
                accessor.visitEnd();
                cache.put(key, methodName);
            }
            // The original instruction is replaced by a call to the cached accessor on the current
            // class.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, context.getClassName(), methodName, methodDesc, false);
        } else {
            emitAccess(mv, opcode, name, owner, m, ftype, insertCheckCast, markedType, markedType.getDescriptor());
        }
        // Every path that reaches here emitted a replacement, so the original must not be emitted.
        return true;
    }

    /**
     * Decides whether to keep the instruction on its original owner. It returns false without a
     * remapper and true when the member has no owner context. Otherwise it returns true only if
     * both the resolved owner and the remapped original owner are up to date in their module
     * groups.
     */
    private boolean needsRedirect(String owner, ResolvedMember m) {
      if (remapper == null) return false;
      if (m.ownerInfo == null) return true;

      // check that the class we have resolved has up to date class version
      if (!ClassVersions.isUpToDate(m.internalOwner(), m.ownerInfo.getLoader())) {
        return false;
      }

      String mappedOwner = remapper.map(owner);

      ReloadModuleGroup mg = remapper.getLoaderInfo().findModuleGroup(owner);
      // An owner outside any module group falls back to the remapper's loader info itself.
      if (mg == null) mg = remapper.getLoaderInfo();

      if (!ClassVersions.isUpToDate(mappedOwner, mg)) {
        return false;
      }

      return true;
    }

    /**
     * Branches are tried in order, so when the current abstract class owns the field, reflection
     * is used even if a later branch would also apply.
     */
    private void emitAccess(MethodVisitor mv, int opcode, String name, String origOwner, ResolvedMember m, TypeDescriptor ftype, boolean insertCheckCast, TypeDescriptor defaultType, String desc) {
        if (opcode == Opcodes.PUTSTATIC) {
            // For a put, the value on the stack is converted to the marked field type before it is
            // stored.
            if (insertCheckCast && ! sameType(ftype, defaultType)) {
                emitCast(mv, defaultType);
            }

            // emit code that sets the static field value
            if (context.getClassName().equals(m.internalOwner()) && context.isAbstract()) {
              // Reflection takes an object, so a wrapped value is boxed before the owner, name and
              // type are pushed.
              if (m.needsWrap()) {
                PrimitiveType.valueOf(m.member.getDescriptor()).emitBox(mv);
              }
              mv.visitLdcInsn(TypeDescriptor.getObjectType(m.internalOwner()));
              mv.visitLdcInsn(name);
              BytecodeEmitHelper.emitPushType(mv, desc);
              ReflectionEmitter.emitReflectPutStatic(mv);
            } else if (needsRedirect(origOwner, m)) {
              // Owners that are up to date keep a plain store on the instruction's original owner.
              mv.visitFieldInsn(Opcodes.PUTSTATIC, origOwner, name, desc);
            } else if (AccessFlags.isPackagePrivate(m.getFlags()) && !isSamePackageMember(m)  && m.hasBridge()) {
              // A package-private field in another package goes through a companion setter, but
              // only when its owner has a companion class.
              CompanionClassLoader.emitCompanionSetter(mv, m.internalOwner(), name, desc);
            } else if (AccessFlags.isFinal(m.getMemberAccess())) {
              // Final fields of the current class are stored directly on the marked owner. Final
              // fields of other classes are set through the static field helper, and wrapped
              // values are boxed first.
              if (m.internalOwner().equals(context.getClassName())) {
                mv.visitFieldInsn(Opcodes.PUTSTATIC, ClassRemapper.markString(m.internalOwner()), name, desc);
              } else {
                if (m.needsWrap()) {
                  PrimitiveType.valueOf(m.member.getDescriptor()).emitBox(mv);
                }
                mv.visitLdcInsn(TypeDescriptor.getObjectType(ClassRemapper.markString(m.internalOwner())));
                mv.visitLdcInsn(name);
                StaticFieldEmitter.emitPutStatic(mv);
              }
            } else if (AccessFlags.isPublic(m.getMemberAccess())) {
              // Public fields are stored directly on the marked owner class.
              mv.visitFieldInsn(Opcodes.PUTSTATIC, ClassRemapper.markString(m.internalOwner()), name, desc);
            } else {
              // non-public fields go through access stubs
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassRemapper.markString(m.internalOwner()),
                FieldStubEmitter.stubMethodName(name, false),
                FieldStubEmitter.stubDescriptor(desc, false), false);
            }
        } else { // getstatic
            if (context.getClassName().equals(m.internalOwner()) && context.isAbstract()) {
              mv.visitLdcInsn(TypeDescriptor.getObjectType(m.internalOwner()));
              mv.visitLdcInsn(name);
              BytecodeEmitHelper.emitPushType(mv, desc);
              ReflectionEmitter.emitReflectGetStatic(mv);
              // Reflection returns an object. Wrapped values are unboxed, and other values are
              // cast to the field type unless that type is the holder descriptor; insertCheckCast
              // is then cleared so the cast below is not emitted a second time.
              if (m.needsWrap()) {
                PrimitiveType.valueOf(m.member.getDescriptor()).emitUnbox(mv);
              } else {
                 if (!ftype.getDescriptor().equals(ClassSetHolder.HOLDER_DESC)) {
                   insertCheckCast = false;
                   emitCast(mv, ftype);
                 }
              }
            } else if (needsRedirect(origOwner, m)) {
              mv.visitFieldInsn(Opcodes.GETSTATIC, origOwner, name, desc);
            } else {
              if (AccessFlags.isPackagePrivate(m.getFlags()) && !isSamePackageMember(m)  && m.hasBridge()) {
                // The companion rule is the same as for puts; reads have no separate final-field
                // branch.
                CompanionClassLoader.emitCompanionGetter(mv, m.internalOwner(), name, desc);
              } else if (AccessFlags.isPublic(m.getMemberAccess())) {
                mv.visitFieldInsn(Opcodes.GETSTATIC, ClassRemapper.markString(m.internalOwner()), name, desc);
              } else {
                // non-public fields go through access stubs
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassRemapper.markString(m.internalOwner()),
                  FieldStubEmitter.stubMethodName(name, true),
                  FieldStubEmitter.stubDescriptor(desc, true), false);
              }
            }
            // For a get, the conversion follows the load and turns the field's value into the type
            // the instruction expects.
            if (insertCheckCast && ! sameType(ftype, defaultType)) {
                emitCast(mv, ftype);
            }
        }
    }

    /**
     * Compares the packages of the resolved owner and of the current class, each within its own
     * loader context.
     */
    private boolean isSamePackageMember(ResolvedMember member) {
      return ClassUtil.isSamePackage(member.internalOwner(), member.getClassInfo(), context.getClassName(), context.getReloadRoot());
    }

    private boolean sameType(TypeDescriptor first, TypeDescriptor second) {
      if (first.equals(second)) return true;
      // Types that differ as written still count as equal when their marked descriptors match;
      // this requires a non-null remapper.
      return remapper.markObject(first.getDescriptor()).equals(remapper.markObject(second.getDescriptor()));
    }

    private void emitCast(MethodVisitor mv, TypeDescriptor ftype) {
      // The descriptor is marked and parsed, and the resulting type is marked again before the
      // conversion helper is emitted with the current class loader and class name.
      CastHelper.emitCastConverter(mv, ClassRemapper.markType(TypeDescriptor.getType(ClassRemapper.markDescriptor(ftype.getDescriptor()))), context.getClassLoader(), context.getClassName());
    }

    /**
     * The current class's own fields are searched first, then each interface in declaration order,
     * then the superclass; the first match wins.
     */
    private ResolvedMember resolveOwn(String name, String desc) {
        MarkerContext reloadContext = context.getReloadContext();
        MemberInfo2 m = context.getOwnerInfo().findField(name, desc);
        if (m != null) {
            // A local hit carries the remapper, so its field type can be remapped later.
            return new ResolvedMember(context.getClassName(), context.getLoaderInfo().getVersion(), m, reloadContext, remapper);
        }
        for (String iface: context.getInterfaces()) {
          ResolvedMember rm = resolveInOwner(iface, name, desc, reloadContext);
          if (rm != null) return rm;
        }

        return resolveInOwner(context.getSuperName(), name, desc, reloadContext);
    }

    private ResolvedMember resolveInOwner(String owner, String name, String desc, MarkerContext reloadContext) {
      // Without a remapper, nothing outside the current class resolves, so callers get null.
      if (remapper == null) return null;

      String ownerExternal = remapper.map(owner).replace('/', '.');

      // The owner's version context is looked up by its remapped external name, for example "p/A"
      // becomes "p.A". If no module is registered, the active class versions of its module group
      // map the name to a version.
      MarkerContext ownerVersion = ReloadSupport.lookupModule(ownerExternal);
      if (ownerVersion == null) {
        ReloadModuleGroup mg = reloadContext.getLoader().findModuleGroup(owner);
        if (mg == null) mg = reloadContext.getLoader();

        ClassVersions cv = ClassVersions.getActiveByName(mg, ownerExternal);
        String mapped = cv != null ? cv.mapName(ownerExternal, mg) : ownerExternal;

        ownerVersion = mg.getVersionForName(mapped);
      }

      if (ownerVersion != null) {
          String markedVersion = ownerVersion.mangleName(owner);
          ClassChange ci = ownerVersion.getLoader().getClassInfo(markedVersion);
          // A tracked class with no class info is an error rather than a miss.
          if (ci == null && NameUtil.isTrackedName(markedVersion)) {
            throw new IllegalStateException("missing class info for " + markedVersion);
          }
          ResolvedMember rm = searchHierarchy(ci, name, desc);
          if (rm != null) return rm;
      }
      return null;
    }

    private ResolvedMember resolve(String _owner, String name, String desc) {
        ResolvedMember m = _owner.equals(context.getClassName()) ? resolveOwn(name, desc) : resolveInOwner(_owner, name, desc, context.getReloadContext());

        // Null means the field was found neither in the current class's hierarchy nor in the
        // owner's versions.
        if (m == null) return null; // not found

        // Enum constants are returned as first resolved, without looking at other versions.
        if (AccessFlags.hasFlag(m.getMemberAccess(), Opcodes.ACC_ENUM)) {
          return m;
        }

        ReloadModuleGroup mg = m.ownerInfo.getLoader();
        // Each version of the owner's group mangles the unmarked owner name. The first version
        // whose class info declares the same field name and descriptor replaces the initial
        // result; if none does, the initial result stands.
        String name2 = ReloadSupport.stripMarker(m.name);
        // look the field up in every version of the owner class
        for (MarkerContext mc : mg.getVersions()) {
            String name3 = mc.mangleName(name2);
            ClassChange ci = mg.getClassInfo(name3);
            if (ci != null) {
                MemberInfo2 f2 = ci.getFields().findField(m.member.getName(), m.member.getDescriptor());
                if (f2 != null) {
                    return new ResolvedMember(name3, ci.getVersion(), f2, mc);
                }
            }
        }
        return m;
    }

    /**
     * Looks only at the given class's own fields; null class info or a missing field gives null.
     */
    private ResolvedMember lookupMember(ClassChange ci, String name, String desc) {
        if (ci != null) {
            MemberInfo2 m = ci.getFields().findField(name, desc);
            if (m != null) {
                return new ResolvedMember(ci.getName(), ci.getVersion(), m, ci.getOwner());
            }
        }
        return null;
    }

    /**
     * Depth-first walk: the class itself, then each interface's hierarchy in order, then the
     * superclass chain. Recursion stops where findClassInfo yields null.
     */
    private ResolvedMember searchHierarchy(ClassChange ci, String name, String desc) {
        if (ci == null) return null;

        ResolvedMember m = lookupMember(ci, name, desc);
        if (m != null) return m;

        String packagePath = ci.getPackagePath();
        // Hierarchy names are mapped through the active versions of the class's package when these
        // exist, and otherwise through the remapper.
        ClassVersions packageVersions = ClassVersions.getActiveByName(ci.getReloadCache(), packagePath.replace('/', '.'));

        // now search from all interfaces
        for (String iface: ci.getInterfaceNames()) {
            ResolvedMember p = searchHierarchy(findClassInfo(packageVersions, iface, ci.getOwner()), name, desc);
            if (p != null) return p;
        }
        return searchHierarchy(findClassInfo(packageVersions, ci.getSuperClassName(), ci.getOwner()), name, desc);
    }

    private ClassChange findClassInfo(ClassVersions packageVersions, String name, MarkerContext markerCtx) {
      // The class being rewritten resolves to the visitor's own loader info rather than to a
      // stored version.
      if (name.equals(context.getClassName())) return context.getLoaderInfo();

      ReloadModuleGroup loader = markerCtx.getLoader().findModuleGroup(name);
      if (loader == null) loader = markerCtx.getLoader();

      String newName = packageVersions != null ? packageVersions.mapName(name.replace('/', '.'), loader) : remapper.map(name);

      return loader != null ? loader.getClassInfo(newName) : null;
    }

}
