/*
 * Method adapter for one public method of a lambda class. visitCode adds a prologue that sends the
 * whole call to the class's own __jr_selector__ once the reload flag is set. visitMethodInsn then
 * examines each call in the original body and resolves its owner and member through
 * ReflectiveLookup. It keeps the instruction when the member is found and reachable, and otherwise
 * replaces it with packed arguments and a selector call chosen by the invoke kind. Instructions
 * are written through log, which wraps the next visitor directly, so emitted calls never re-enter
 * this adapter's own visitMethodInsn. A missing dependency keeps the original instruction in every
 * rewrite method.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Rewrites the invocations in public methods of a lambda class so that targets which cannot be called
 * directly are routed through selectors.
 *
 * @see {@link LambdaClassGenerator}
 */
public class LambdaInvokeRewriter extends MethodAdapter implements ReservedNames,
    Opcodes {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-Lambda");

  protected final CodeEmitter  log;
  /**
   * Built from the shared loader provider and the target class; every rewrite method resolves
   * owners and members through it.
   */
  protected final ReflectiveLookup resolver;
  /**
   * Internal name of the lambda class, used for the reload flag, the prologue's selector call and
   * the trace messages.
   */
  protected final String           sourceClassName;
  protected final String           sourceMethodName;
  protected final String           sourceMethodDesc;

  public LambdaInvokeRewriter(MethodVisitor mv, Class targetClass, String sourceClassName,
                              ClassLoaderProvider loaderProvider, int access,
                              String sourceMethodName, String sourceMethodDesc) {
    super(mv);
    this.sourceClassName = sourceClassName;
    this.sourceMethodName = sourceMethodName;
    this.sourceMethodDesc = sourceMethodDesc;
    this.log = new CodeEmitter(mv, access, sourceMethodName, sourceMethodDesc);
    this.resolver = new ReflectiveLookup(loaderProvider, targetClass);
  }

  @Override
  public void visitCode() {
    // IF (__JR_LAMBDA_RELOADED == false) GOTO mainLabel
    final Label mainLabel = new Label();
    // super.visitCode must come before any instruction, so that the prologue lands at the very
    // start of the original body.
    super.visitCode();
    log.visitFieldInsn(178, sourceClassName, "__JR_LAMBDA_RELOADED", TypeDescriptor.BOOLEAN_TYPE.getDescriptor());
    // 153 is IFEQ, so a false flag (0) jumps over the prologue to the original code.
    mv.visitJumpInsn(153, mainLabel);
    {
      // THEN: return this.__jr_selector__(0, arguments);
      log.loadThis();
      // 3 is ICONST_0, the int selector argument; the generated __jr_selector__ reads it only for
      // an unknown kind, to report the error.
      mv.visitInsn(3);
      // All method arguments are gathered into one Object[], matching the selector's (I[Object)
      // signature.
      log.loadArgArray();
      log.visitMethodInsn(182, sourceClassName, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
      // Adapts the Object result to the return type in sourceMethodDesc before the return
      // instruction.
      LoadStoreUtil.castReturnValue(log, sourceMethodDesc);

      // RETURN;
      log.returnValue();
    }

    // ELSE: continue with the original body
    mv.visitLabel(mainLabel);
  }

  @Override
  public void visitMethodInsn(int op, String owner, String name, String desc, boolean isInterface) {
    PerfTimer stopWatch = PerfTimer.createStopWatch("LambdaMethodVisitor");
    try {
      // Owners starting with [ are array types such as [I; they are never resolved, and the call
      // is kept.
      if (owner.charAt(0) == '[') {
        // array owner types
        super.visitMethodInsn(op, owner, name, desc, isInterface);
        return;
      }
      // 183 is INVOKESPECIAL.
      if (op == 183) {
        if ("<init>".equals(name)) {
          // Constructor calls are left alone unless the JVM offers unverifiable or full
          // capability.
          if (!JvmCapabilities.isUnverifiableAvailable() && !JvmCapabilities.isFullCapabilityAvailable()) {
            super.visitMethodInsn(op, owner, name, desc, isInterface);
          } else {
            rewriteConstructorInvoke(owner, name, desc, isInterface);
          }
        } else {
          // super methods or private invocation
          rewriteSpecialInvoke(owner, name, desc, isInterface);
        }
      } else if (op == 184) {
        // 184 is INVOKESTATIC and 185 is INVOKEINTERFACE; the remaining invoke opcode, 182
        // INVOKEVIRTUAL, goes to rewriteVirtualInvoke.
        rewriteStaticInvoke(owner, name, desc, isInterface);
      } else if (op == 185) {
        rewriteInterfaceInvoke(owner, name, desc);
      } else {
        rewriteVirtualInvoke(owner, name, desc);
      }
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

  /**
   * Keeps INVOKEINTERFACE when the resolved method is declared on an interface or on Object, or
   * when the owner cannot be loaded. A null result, or a method whose declaring type is some other
   * class, falls through to the interface selector.
   */
  private void rewriteInterfaceInvoke(String owner, String name, String desc) {
    ResolvedMember3 rCls = null;
    try {
      rCls = resolver.getMethod(resolver.loadClass(owner), name, desc);
      if (rCls != null && (rCls.owner.isInterface() || Object.class == rCls.owner)) {
        // Trace strings are built only when trace logging is on, so a disabled logger costs no
        // concatenation.
        if (logger.isTraceEnabled()) {
          logger.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc
              + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
              + " -> "
              + owner + "." + name + desc
              + " (interface method found)");
        }
        log.visitMethodInsn(185, owner, name, desc, true);
        return;
      }
    } catch (ClassResolutionException ex) {
      if (logger.isTraceEnabled()) {
        logger.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc
            + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
            + " -> "
            + owner + "." + name + desc
            + " (missing dependency)");
      }
      log.visitMethodInsn(185, owner, name, desc, true);
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc
          + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
          + " -> "
          + owner + "." + "__jr_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object;"
          + " (fallback to selector) ");
    }
    // The original instruction is not emitted on this path; LoadStoreUtil replaces it with the
    // argument packing and the selector call.
    LoadStoreUtil.packArguments(log, desc);
    LoadStoreUtil.invokeInterfaceSelector(log, owner, name, desc);
  }

  /**
   * Keeps INVOKESPECIAL <init> when the constructor is found and isAccessible accepts it, and also
   * when the owner class is missing. An absent or rejected constructor is replaced by the
   * constructor selector for owner.
   */
  private void rewriteConstructorInvoke(String owner, String name, String desc, boolean isInterface) {
    ResolvedMember3 rCls = null;
    try {
      Class type = resolver.loadClass(owner);
      rCls = resolver.getConstructor(type, desc);
      if (rCls != null && resolver.isAccessible(rCls.modifiers, rCls.owner, true)) {
        if (logger.isTraceEnabled()) {
          logger.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + "<init>" + desc
              + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
              + " -> "
              + owner + "." + "<init>" + desc
              + " (accessible)");
        }
        log.visitMethodInsn(183, owner, "<init>", desc, isInterface);
        return;
      }
    } catch (ClassResolutionException ex) {
      if (logger.isTraceEnabled()) {
        logger.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + "<init>" + desc
            + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
            + " -> "
            + owner + "." + "<init>" + desc
            + " (missing dependency)");
      }
      log.visitMethodInsn(183, owner, "<init>", desc, isInterface);
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + "<init>" + desc
          + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
          + " -> "
          + owner + "." + "<init>" + CONSTRUCTOR_DESC
          + " (fallback to selector) ");
    }
    LoadStoreUtil.packArguments(log, desc);
    LoadStoreUtil.invokeConstructorSelector(log, owner, desc);
  }

  /**
   * Handles super and private calls the same way as constructors: the original INVOKESPECIAL stays
   * when the method resolves and is accessible or the owner is missing. Every other case goes to
   * the package selector.
   */
  private void rewriteSpecialInvoke(String owner, String name, String desc, boolean isInterface) {
    ResolvedMember3 rCls = null;
    try {
      Class type = resolver.loadClass(owner);
      rCls = resolver.getMethod(type, name, desc);
      if (rCls != null && resolver.isAccessible(rCls.modifiers, rCls.owner, true)) {
        if (logger.isTraceEnabled()) {
          logger.traceCrypt("INVOKESPECIAL " + owner + "." + name + desc
              + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
              + " -> "
              + owner + "." + name + desc
              + " (accessible)");
        }
        log.visitMethodInsn(183, owner, name, desc, isInterface);
        return;
      }
    } catch (ClassResolutionException ex) {
      if (logger.isTraceEnabled()) {
        logger.traceCrypt("INVOKESPECIAL " + owner + "." + name + desc
            + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
            + " -> "
            + owner + "." + name + desc
            + " (missing dependency)");
      }
      log.visitMethodInsn(183, owner, name, desc, isInterface);
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.traceCrypt("INVOKESPECIAL " + owner + "." + name + desc
          + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
          + " -> " + owner + "."
          + "__jr_package_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object;"
          + " (fallback to selector) ");
    }
    LoadStoreUtil.packArguments(log, desc);
    LoadStoreUtil.invokePackageSelector(log, owner, name, desc);
  }

  /**
   * Outcomes are checked in order. Special names pass through unresolved. An unresolved method
   * stays, with a warning. A method from a non-proxied owner stays. A proxied owner whose
   * versioned methods still hold a static match stays. A missing owner stays. Only a proxied owner
   * without such a match reaches the static selector.
   */
  private void rewriteStaticInvoke(String owner, String name, String desc, boolean isInterface) {
    // Names accepted by RebelNames.isSpecialName are kept without loading the owner.
    if (RebelNames.isSpecialName(name)) {
      if (logger.isTraceEnabled()) {
        logger.traceCrypt("INVOKESTATIC " + owner + "." + name + desc
            + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
            + " -> "
            + owner + "." + name + desc
            + " (rebel)");
      }
      super.visitMethodInsn(184, owner, name, desc, isInterface);
      return;
    }
    ResolvedMember3 rCls = null;
    try {
      rCls = resolver.getStaticMethod(resolver.loadClass(owner), name, desc);
      if (rCls == null) {
        if (logger.isWarnEnabled()) {
          logger.warn("INVOKESTATIC NOT FOUND from " + sourceClassName + "." + sourceMethodName
              + sourceMethodDesc + " for "
              + owner + "." + name + desc);
        }
        super.visitMethodInsn(184, owner, name, desc, isInterface);
        return;
      }
      // A non-proxied owner is never sent to the selector, even when its method is inaccessible;
      // that case is only logged.
      if (!rCls.proxied) {
        if (logger.isWarnEnabled()
            && !resolver.isAccessible(rCls.modifiers, rCls.owner, true)) {
          logger.warn("INVOKESTATIC NOT ACCESSIBLE " + Modifier.toString(rCls.modifiers) + " "
              + rCls.owner.getName() + "." + name + desc
              + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
              + " for "
              + owner + "." + name + desc);
        }
        if (logger.isTraceEnabled()) {
          logger.traceCrypt("INVOKESTATIC " + owner + "." + name + desc
              + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
              + " -> "
              + owner + "." + name + desc
              + " (accessible original)");
        }
        super.visitMethodInsn(184, owner, name, desc, isInterface);
        return;
      }
      // The call stays static only if the owner's current versioned methods declare a method with
      // this name and descriptor as static.
      MethodInfo mi = RebelClassUtil.getRebelClass(rCls.owner).getVersionedMethods().findMethod(name, desc);
      if (mi != null && Modifier.isStatic(mi.getAccess())) {
        if (logger.isTraceEnabled()) {
          logger.traceCrypt("INVOKESTATIC " + owner + "." + name + desc
              + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
              + " -> "
              + owner + "." + name + desc
              + " (acessible versioned)");
        }
        super.visitMethodInsn(184, owner, name, desc, isInterface);
        return;
      }
      // The lookup in the original methods runs only to decide the warning; either way, control
      // falls through to the selector after the try.
      if (logger.isWarnEnabled()) {
        mi = RebelClassUtil.getRebelClass(rCls.owner).getOriginalMethods().findMethod(name, desc);
        if (mi == null || !Modifier.isStatic(mi.getAccess())) {
          logger.warn("INVOKESTATIC UNHANDLED " + Modifier.toString(rCls.modifiers) +
              " " + rCls.owner.getName() + "." + name + desc
              + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
              + " for "
              + owner + "." + name + desc);
        }
      }
    } catch (ClassResolutionException ex) {
      if (logger.isTraceEnabled()) {
        logger.traceCrypt("INVOKESTATIC " + owner + "." + name + desc
            + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
            + " -> " + owner + "." + name + desc
            + " (missing dependency)");
      }
      super.visitMethodInsn(184, owner, name, desc, isInterface);
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.traceCrypt("INVOKESTATIC " + owner + "." + name + desc
          + " from " + sourceClassName + "." + sourceMethodName + sourceMethodDesc
          + " -> " + owner + "." + name + desc + " (selector fallback)");
    }
    LoadStoreUtil.packArguments(log, desc);
    LoadStoreUtil.invokeStaticSelector(log, owner, name, desc);
  }

  private void rewriteVirtualInvoke(String owner, String name, String desc) {
    // java.lang.Object.clone() is routed through a static helper
    if (owner.equals("java/lang/Object") && name.equals("clone") && desc.equals("()Ljava/lang/Object;")) {
      // Replacing INVOKEVIRTUAL Object.clone() with this static helper keeps the stack unchanged:
      // the receiver becomes the single Object argument, and an Object is returned.
      super.visitMethodInsn(184, TypeDescriptor.getInternalName(ReflectionHelper3.class), "invokeObjectClone",
              "(Ljava/lang/Object;)Ljava/lang/Object;", false);
      return;
    }

    ResolvedMember3 rCls = null;
    Class type = null;
    try {
      type = resolver.loadClass(owner);
      rCls = resolver.getMethod(type, name, desc);
      // Private methods are excluded from the direct path even when accessible, so they reach the
      // selector.
      if (rCls != null
          && !Modifier.isPrivate(rCls.modifiers)
          && resolver.isAccessible(rCls.modifiers, rCls.owner, true)) {
        if (logger.isTraceEnabled()) {
          logger.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc
              + " from " + sourceClassName + "." + sourceMethodName + this.sourceMethodDesc
              + " -> "
              + owner + "." + name + desc
              + " (accessible)");
        }
        super.visitMethodInsn(182, owner, name, desc, false);
        return;
      } else if (rCls != null && logger.isWarnEnabled()) {
        logger.warn("INVOKEVIRTUAL UNHANDLED " + Modifier.toString(rCls.modifiers)
            + " " + rCls.owner.getName() + "." + name + desc
            + " from " + sourceClassName + "." + sourceMethodName + this.sourceMethodDesc
            + " for "
            + owner + "." + name + desc);
      }
    } catch (ClassResolutionException ex) {
      if (logger.isTraceEnabled()) {
        logger.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc
            + " from " + sourceClassName + "." + sourceMethodName + this.sourceMethodDesc
            + " -> "
            + sourceClassName + "." + name + desc
            + " (missing dependency)");
      }
      super.visitMethodInsn(182, owner, name, desc, false);
      return;
    }
    // packageLocal is true only for a managed owner whose original method is neither public nor
    // protected. Example: a managed class declaring void run() with no modifier sends the call to
    // the package selector, while a public method that failed the accessibility check uses the
    // plain selector.
    boolean packageLocal = false;
    if (RebelClassUtil.isManaged(type)) {
      MethodInfo mi = RebelClassUtil.getRebelClass(type).getOriginalMethods().findMethod(name, desc);
      packageLocal = mi != null
                     && !Modifier.isPublic(mi.getAccess())
                     && !Modifier.isProtected(mi.getAccess());
    }
    if (logger.isTraceEnabled()) {
      logger.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc
          + " from " + sourceClassName + "." + sourceMethodName + this.sourceMethodDesc
          + " -> " + sourceClassName + "." + (packageLocal ? "__jr_package_selector__" : "__jr_selector__") + "(I[Ljava/lang/Object;)Ljava/lang/Object;"
          + " (selector fallback)");
    }
    LoadStoreUtil.packArguments(log, desc);
    if (packageLocal) {
      LoadStoreUtil.invokePackageSelector(log, owner, name, desc);
    } else {
      LoadStoreUtil.invokeSelector(log, owner, name, desc);
    }
  }

}
