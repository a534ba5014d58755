/*
 * Rewrites one class as a stage in a chain of bytecode visitors. visit vets the superclass and may
 * replace it, and it records class facts in the shared ClassInfo. visitField and visitSource set
 * flags that later visitMethod calls read, and visitMethod then either stacks method visitors on
 * each method or passes it through. Native methods become a generated forwarding method plus a
 * native method renamed with the _jr$jni$ prefix. Final-class facts are kept per owning loader in
 * FinalClassRegistry: visit and visitInnerClass write them, and visit reads them for nested
 * classes.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.JaveleonMembers;
import com.talnolio.jrebelbase.reorder.AgentReorderer;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BootstrapClassTransformer extends BaseClassTransformer {

  /**
   * The same ClassInfo instance is handed to the superclass constructor; visit and visitField fill
   * in its superclass, interfaces, version and fields.
   */
  private final ClassInfo classState;

  /**
   * Cleared when the RebelBoot source marker is seen; while it is true, wrapNativeMethod wraps
   * every instance native method.
   */
  protected boolean nativeWrapping = true;

  /**
   * Never set in this class; when true, native methods accepted by NativeMethods.mustWrap are
   * wrapped even if they are static or nativeWrapping is off.
   */
  protected boolean forceNativeWrapping = false;

  /**
   * Set by a constructor with BootNames.SPECIAL_INIT_DESC, or by a Javeleon member method or field
   * with access bit 4096 other than _jr$clearCache and _jr$$SID; once set, visitMethod passes
   * later Javeleon member methods straight through.
   */
  private boolean hasSpecialMembers = false;

  private boolean rebelBootSeen = false;
  
  private final boolean isBootClass;
  private final boolean isSpecialBootClass;
  
  public boolean needsBootRewrite() {
    return hasSpecialMembers && !rebelBootSeen;
  }

  public BootstrapClassTransformer(BytecodeClassVisitor next, TransformCycle cycle, String cn) {
    this(next, cycle, cn, new ClassInfo(cn, null));
  }

  
  public BootstrapClassTransformer(BytecodeClassVisitor next, TransformCycle cycle, String cn, ClassInfo classState) {
    super(next, cycle, cn, cn, classState);
    this.classState = classState;
    this.isBootClass = cn.equals(BootNames.ROOT_CLASS);
    this.isSpecialBootClass = cn.equals(BootNames.SPECIAL_CLASS);
  }

  /**
   * Names of methods emitted unchanged; isWrappedMethod reads this set, and visitEnd skips the
   * stack-map pass for any method whose key is in it.
   */
  private Set<String> wrappedMethodNames = new HashSet<String>();

  private boolean constructorFound = false;

  /**
   * Set by visitField for an int[] field named $SwitchMap$… or $EnumSwitchMapping$…; it adds the
   * static-initializer wrapper and suppresses DefaultMethodWrapper.
   */
  private boolean hasSwitchMap = false;

  /**
   * Non-null only after visit redirects the superclass, and passed to ConstructorRewriter for
   * constructors.
   */
  private String replacementSuperName = null;

  private AccessorRewriter accessorRewriter = new AccessorRewriter(this);

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

    // A subclass of an internal JDK class is transformed only in permissive mode and only when
    // that superclass is extendable. Otherwise SkipTransformException abandons the class before
    // super.visit runs.
    if (superName != null && JdkInfo.isInternalClass(superName)) {
      if (! isPermissive() || !JdkInfo.isExtendable(superName)) {
        Logger2.getLogger("BootBuild").debug("Skip transform here of {} a child of internal {}", getClassName(), superName);
        throw new SkipTransformException();
      }
    }

    // The replacement is what classState records and what super.visit writes, so the rewritten
    // class extends BootNames.REDIRECT_SUPER.
    if (superName != null && shouldRedirectToBoot(access, superName)) {
      replacementSuperName = BootNames.REDIRECT_SUPER;
      superName = replacementSuperName;
    }
    classState.setSuperName(superName);

    if (interfaces != null) {
      classState.addInterfaces(Arrays.asList(interfaces));
    }
    classState.setVersion(version);

    super.visit(version, access, name, signature, superName, interfaces);
    // Outside the boot loader, a nested class becomes effectively final when its outermost class
    // is registered final for the same loader.
    if (!isBootLoaderClass()) {
      if (FinalClassRegistry.isNestedName(name)) {
        String topLevelName = name;
        // Walks outward until FinalClassRegistry.getOuterName returns the very same String
        // instance it was given; the check is a reference comparison. That name is left in
        // topLevelName.
        for (String tmp = null; topLevelName != tmp; tmp = topLevelName, topLevelName = FinalClassRegistry.getOuterName(tmp)) {
        }
        if (FinalClassRegistry.isFinal(getOwnerLoader(), topLevelName)) {
          Logger2.getLogger("BootBuild").info("Make {} effectively final, because of outer final class", getClassName());
          this.effectivelyFinal = true;
        }
      }
    }

    if (isBootLoaderClass()) {
      FinalClassRegistry.markFinal(getOwnerLoader(), name);
    }

  }

  @Override
  public void visitInnerClass(String name, String cn, String innerName, int acc) {
    // Only entries whose outer name is this class count. The inner class is registered final when
    // flag 16 is set, or when this boot loader class is under java/ and the entry lacks flag 1,
    // but never when flag 512 is set.
    if (getClassName().equals(cn)) {
      if (AccessFlags.hasFlag(acc, 16) || (isBootLoaderClass() && !AccessFlags.hasFlag(acc, 1) && getClassName().startsWith("java/"))) {
        if (!AccessFlags.hasFlag(acc, 512)) {
          FinalClassRegistry.markFinal(this.getOwnerLoader(), name);
        }
      }
    }
    super.visitInnerClass(name, cn, innerName, acc);
  }

  public void visitSource(String name, String arg) {
    if (arg != null) {
      // The RebelBoot marker turns off general native wrapping and DefaultMethodWrapper. It throws
      // unless the source is trusted, other agents are present, or permissive mode is on.
      if ("RebelBoot".equals(arg)) {
        rebelBootSeen = true;
        nativeWrapping = false;
        if (!isTrustedSource() && !AgentReorderer.hasOtherAgents() && ! isPermissive()) {
          throw new RebelBootMisconfigurationException();
        }
      }
    }
    super.visitSource(name, arg);
  }

  /**
   * Only non-interface classes that directly extend BootNames.ROOT_CLASS are redirected, except
   * BootNames.SPECIAL_CLASS when JvmInfo.isIbmJvm() holds.
   */
  protected boolean shouldRedirectToBoot(int access, String superName) {
    return superName.equals(BootNames.ROOT_CLASS) &&
           !Modifier.isInterface(access) &&
           !(isSpecialBootClass && JvmInfo.isIbmJvm());
  }

  protected boolean isWrappedMethod(String methodName) {
    return wrappedMethodNames.contains(methodName);
  }

  @Override
  public void visitOuterClass(String owner, String desc, String outerDesc) {
    if (desc != null) {
      hasEnclosingMethod = true;
    }
    super.visitOuterClass(owner, desc, outerDesc);
  }

  public BytecodeMethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

    // Parsed as (neither rebelBootSeen nor hasSpecialMembers) or (not a Javeleon member). So a
    // Javeleon member reaches the else branch, and is passed through untouched, only after the
    // marker or a special member has been seen.
    if (!rebelBootSeen && !hasSpecialMembers || !JaveleonMembers.isJaveleonMember(name)) {

      if (name.equals("<init>") && desc.equals(BootNames.SPECIAL_INIT_DESC)) {
        constructorFound = true;
        hasSpecialMembers = true;
      }


      if ("<clinit>".equals(name)) {
        // the static initializer always carries the static flag
        access = access | 8;
      }

      if (AccessFlags.isNative(access)) {
        return wrapNativeMethod(access, name, desc, signature, exceptions);
      }

      if (!isInterfaceClass() && !Modifier.isAbstract(access)) {

        // Javeleon member methods with bit 4096, apart from _jr$clearCache, are kept as they are
        // and recorded, so visitEnd skips them.
        if (AccessFlags.hasFlag(access, 4096) && JaveleonMembers.isJaveleonMember(name) && !name.equals("_jr$clearCache")) {
          hasSpecialMembers = true;
          wrappedMethodNames.add(name);
          return super.visitMethod(access, name, desc, signature, exceptions);
        }

        int baseAccess = access;
        // Instance methods with bit 32 outside the boot loader lose that bit on the emitted
        // method, and DesynchronizedMethodWrapper receives the original access. Static methods and
        // boot loader classes keep the bit.
        boolean desynchronize = AccessFlags.isSynchronized(access) && !AccessFlags.isStatic(baseAccess);

        if (desynchronize && isBootLoaderClass()) {
          desynchronize = false;
        }

        if (desynchronize) {
          baseAccess = AccessFlags.clearFlags(baseAccess, 32);
        }

        // From here each visitor is built around the previous one, and the last one built is the
        // one the reader drives. CallSiteFilter sits nearest the output, and
        // DesynchronizedMethodWrapper, when added, is outermost.
        BytecodeMethodVisitor mv = super.visitMethod(baseAccess, name, desc, signature, exceptions);

       
        // The root boot class's finalize and constructors are returned with no wrapper at all.
        if (isBootClass &&
            (name.equals("finalize") || name.equals("<init>"))) {
          return mv;
        }

        mv = new CallSiteFilter(mv);

        if (!isBootLoaderClass()) {
          if ("finalize".equals(name) && "()V".equals(desc)) {
            if (!skipsFinalizer()) {
              mv = new FinalizeWrapper(mv, getClassName(), access, desc);
            }
          }
        }

        // A method qualifies for MonitorMethodWrapper when it is non-static, non-private and not
        // an initializer, and it lacks bit 64. The class must also be outside the boot loader and
        // exclusions, and the method must not be protected when JdkInfo.isInJetty holds. For
        // example, a public instance method of an application class qualifies, while a private
        // helper falls to MethodBodyTransformer.
        boolean wrap = !"<clinit>".equals(name) && !"<init>".equals(name)
            && !AccessFlags.isStatic(access) && !AccessFlags.hasFlag(access, 64) && !AccessFlags.isPrivate(access) && !isBootLoaderClass() && !isExcludedClass(getClassName())
            && (!AccessFlags.isProtected(access) || !JdkInfo.isInJetty(getClassName())); 

        if (name.equals("<init>")) {
          mv = ConstructorRewriter.create(mv, this, replacementSuperName, desc);
        } else if (wrap) {
          
          mv = new MonitorMethodWrapper(mv, access, name, desc, this);
        } else {
          
          // access$ methods with bit 4096 also go through accessorRewriter, whose finish runs in
          // visitEnd.
          if (name.startsWith("access$")) {
            if (AccessFlags.hasFlag(access, 4096)) {
              mv = accessorRewriter.wrap(mv);
            }
          }
          
          mv = new MethodBodyTransformer(mv, this);
        }

        // hasSwitchMap is true here only if a switch-map field was visited before this method.
        if (hasSwitchMap && "<clinit>".equals(name)) {
          mv = new SwitchMapInitializer(this, mv, access, name, desc);
        }

        if (name.startsWith("$SWITCH_TABLE$")) {
          mv = new SwitchTableTransformer(mv, name, this);
        } else
        if (!rebelBootSeen && !hasSwitchMap) {
          mv = new DefaultMethodWrapper(mv);
        }

        if (desynchronize) {
          mv = new DesynchronizedMethodWrapper(mv, getClassName(), access, name, desc);
        }
        return mv;
      } else {
        return super.visitMethod(access, name, desc, signature, exceptions);
      }
    } else {
      wrappedMethodNames.add(name);
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }


  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {

    // Every field is recorded in classState before any name checks.
    classState.getFields().add(name, desc, access, value);
    if (desc.equals("[I")) {
      if (name.startsWith("$SwitchMap$") || name.startsWith("$EnumSwitchMapping$")) {
        hasSwitchMap = true;
      }
    }
    if (AccessFlags.hasFlag(access, 4096) && JaveleonMembers.isJaveleonMember(name) && !name.equals("_jr$$SID")) {
      hasSpecialMembers = true;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public void visitEnd() {
    // Accessor rewriting is finished before the stack-map pass and before super.visitEnd closes
    // the class.
    accessorRewriter.finish();
    for (MethodInfo mi : getClassInfo().getMethods()) {
      String key1 = MethodKeys.toKey(mi.getMethod(), true);
      String key2 = MethodKeys.toKey(mi.getMethod(), false);
      // A method is skipped when either of its two key forms was recorded. The last argument is
      // true for boot loader classes, or for redefinable classes when retransformation is
      // available.
      if (!wrappedMethodNames.contains(key1) && !wrappedMethodNames.contains(key2)) {
        StackMapFixer.fix(ownerLoader, getClassName(), mi, this, isBootLoaderClass() || RuntimeFeatures.canRetransform() && isRedefinable());
      }
    }
    super.visitEnd();
  }

  protected boolean isPlainClass() {
    return super.isPlainClass() && !constructorFound;
  }

  protected BytecodeMethodVisitor wrapNativeMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // An already renamed native method passes through unchanged, so a second pass does not rename
    // it again.
    if (name.startsWith("_jr$jni$")) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    // An intrinsic keeps its native declaration, and a new method named by
    // NativeMethods.getIntrinsicTarget forwards to it under its original name.
    if (NativeMethods.isIntrinsic(getClassName(), name, desc)) {
      // special case for intrinsics
      emitJniCall(NativeMethods.getIntrinsicTarget(name), access, desc, signature, exceptions, name, name);
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    // Instance natives are wrapped when nativeWrapping is on or NativeMethods.mustWrap accepts
    // them; static natives are wrapped only with forceNativeWrapping plus mustWrap. For example,
    // an instance native foo is emitted as a foo with a body that forwards to a native
    // _jr$jni$foo, and IntrinsicFilterMethodVisitor filters the annotations of _jr$jni$foo.
    if ((!AccessFlags.isStatic(access) && (nativeWrapping || NativeMethods.mustWrap(getClassName(), name, desc))) || 
        forceNativeWrapping && NativeMethods.mustWrap(getClassName(), name, desc)) {
      String jniName = "_jr$jni$" + name;
      emitJniDispatch(name, access, desc, signature, exceptions, jniName, name);
      return new IntrinsicFilterMethodVisitor(this, super.visitMethod(access, jniName, desc, signature, exceptions));
    } else {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }



  /**
   * Writes a complete method named callee that forwards its arguments to jniName. A static method
   * calls it directly. An instance method first pushes the receiver and passes it through
   * InstanceRedirect.emitTarget, the owner lookup and a type instruction on this class.
   */
  private void emitJniCall(String callee, int access, String desc, String signature, String[] exceptions, String jniName, String originalName) {
    BytecodeMethodVisitor mv = createBaseMethodVisitor(callee, access, desc, signature, exceptions);
    mv.visitCode();
    BytecodeType[] args = BytecodeType.getArgumentTypes(desc);
    if (AccessFlags.isStatic(access)) {
      BytecodeUtil.loadArgs(mv, args, true);
      mv.visitMethodInsn(184, getClassName(), jniName, desc, false);
    } else {
      mv.visitVarInsn(25, 0);
      InstanceRedirect.emitTarget(mv);
      BytecodeUtil.emitOwnerLookup(mv, getClassName());
      mv.visitTypeInsn(192, getClassName());
      BytecodeUtil.loadArgs(mv, args, false);
      mv.visitMethodInsn(183, getClassName(), jniName, desc, false);
    }
    mv.visitInsn(BytecodeType.getReturnType(desc).getOpcode(172));
    // Stack and locals both get the larger of 3 and the argument size: an argument size of 5 gives
    // 5, and 1 gives 3.
    int size = Math.max(3, BytecodeUtil.argumentsSize(args, AccessFlags.isStatic(access)));
    mv.visitMaxs(size, size);
    mv.visitEnd();
  }

  /**
   * Delegates with bit 0x100 removed from the access; both emitters use it to declare the method
   * whose code they then write.
   */
  protected BytecodeMethodVisitor createBaseMethodVisitor(String name, int access, String desc, String signature, String[] exceptions) {
    return super.visitMethod(access & ~0x100, name, desc, signature, exceptions);
  }

  /**
   * Works like emitJniCall, with four differences: the forwarding method keeps the original name,
   * BytecodeUtil.prepareDispatch runs before the code starts, the instance invoke depends on
   * whether the method is private, and stack and locals have a floor of 2.
   */
  private void emitJniDispatch(String name, int access, String desc, String signature, String[] exceptions, String jniName, String originalName) {
    // we need this only on native methods
    BytecodeMethodVisitor mv = createBaseMethodVisitor(name, access, desc, signature, exceptions);
    BytecodeUtil.prepareDispatch(mv, access);
    mv.visitCode();
    // now implement dispatch method
    BytecodeType[] args = BytecodeType.getArgumentTypes(desc);
    if (AccessFlags.isStatic(access)) {
      BytecodeUtil.loadArgs(mv, args, true);
      mv.visitMethodInsn(184, getClassName(), jniName, desc, false);
    } else {
      mv.visitVarInsn(25, 0);
      InstanceRedirect.emitTarget(mv);
      BytecodeUtil.emitOwnerLookup(mv, getClassName());
      mv.visitTypeInsn(192, getClassName());
      BytecodeUtil.loadArgs(mv, args, false);
      mv.visitMethodInsn(AccessFlags.isPrivate(access) ? 183 : 182, getClassName(), jniName, desc, false);
    }
    mv.visitInsn(BytecodeType.getReturnType(desc).getOpcode(172));

    int size = Math.max(2, BytecodeUtil.argumentsSize(args, AccessFlags.isStatic(access)));

    mv.visitMaxs(size, size);

    mv.visitEnd();

  }


  public boolean handlesBootClasses() {
        return true;
    }

  public boolean usesStandardInit() {
    return false;
  }
}
