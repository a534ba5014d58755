/*
 * Rewrites the method-call and field-access instructions of a visited method so that calls can
 * reach reloadable code. visitMethodInsn dispatches on the invoke opcode to one rewrite method per
 * call kind. Most of these resolve the owner through classHelper, look up the member, and then
 * choose between the original instruction and an AccessFlags selector call that is preceded by
 * packArguments. Owners that fail to resolve keep the instruction as written. Special calls into
 * the visited class's own non-private or static methods become static calls on the versioned
 * class. visitFieldInsn applies the same resolve-then-choose scheme to field opcodes, and both
 * entry points are timed with a PerfTimer.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Overrides only the two instruction callbacks. The private helpers emit either through codeGen or
 * through super, using the resolution state (classHelper, classInfo, internalName) inherited from
 * FieldAccessGenerator.
 */
public class ProxyVerMethodVisitor extends FieldAccessGenerator {
  /**
   * Every trace and warn call below is guarded by a level check, so the long message
   * concatenations run only when that level is on.
   */
  private static final RebelLogger log = RebelLogger.getInstance("Core-Proxy");

  /**
   * Carries the itf flag of the current INVOKESTATIC into rewriteStaticCall, whose parameters do
   * not include it. It is overwritten on each static call.
   */
  private boolean staticCallItf;

  public ProxyVerMethodVisitor(final MethodVisitor cg, final String cv, final ResourceContext2 context, final int access, final String name,
                               String desc) {
    super(cg, cv, context, access, name, desc);
  }

  public void visitMethodInsn(int opcode, String invokedOwner, String invokedMethodName, String invokedDescriptor, boolean itf) {

    // createStopWatch may return null, which is why the finally block checks before stopping. The
    // finally block also runs on every early return below.
    PerfTimer stopWatch = PerfTimer.createStopWatch("ProxyVerMethodVisitor");
    try {
      // skip arrays
      if (invokedOwner.charAt(0) == '[') {
        // Array owners such as [Ljava/lang/Object; are not resolved as classes and pass through
        // with their original opcode and itf flag.
        super.visitMethodInsn(opcode, invokedOwner, invokedMethodName, invokedDescriptor, itf);
        return;
      }

      if (opcode == 183) { // INVOKESPECIAL
        if ("<init>".equals(invokedMethodName)) {
          // Constructor calls are rewritten only when JvmCapabilities reports one of these two
          // modes; otherwise the <init> call is emitted exactly as read.
          if (JvmCapabilities.isUnverifiableAvailable() || JvmCapabilities.isFullCapabilityAvailable()) {
            rewriteConstructorCall(invokedOwner, invokedMethodName, invokedDescriptor);
          } else {
            super.visitMethodInsn(opcode, invokedOwner, invokedMethodName, invokedDescriptor, itf);
          }
        } else {
          // Any other INVOKESPECIAL target goes to rewriteSpecialCall, which splits on whether the
          // owner is the visited class itself.
          rewriteSpecialCall(invokedOwner, invokedMethodName, invokedDescriptor);
        }
        return;
      } else if (opcode == 184) { // INVOKESTATIC
        // Must be assigned before rewriteStaticCall runs, because every direct emission there
        // passes this value as the itf argument.
        staticCallItf = itf;
        rewriteStaticCall(invokedOwner, invokedMethodName, invokedDescriptor);
        return;
      } else if (opcode == 185) { // INVOKEINTERFACE
        // The incoming itf flag is not passed on; the direct emission inside rewriteInterfaceCall
        // always uses true.
        rewriteInterfaceCall(invokedOwner, invokedMethodName, invokedDescriptor);
        return;
      }
      // Reached by every opcode not matched above, which includes 182 INVOKEVIRTUAL. Its direct
      // emissions pass itf as false.
      rewriteVirtualCall(invokedOwner, invokedMethodName, invokedDescriptor);

    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

  private void rewriteInterfaceCall(final String clsInternalName, final String mname, final String mdesc) {

    try {
      final Class invokedClass = classHelper.resolveClass(clsInternalName);

      final ResolvedMember3 method = classHelper.findMethod(invokedClass, mname, mdesc);
      // Object[].class.getComponentType() is Object.class, so a method whose resolved owner is
      // Object keeps the plain INVOKEINTERFACE just like a method declared on an interface.
      if (method != null && (method.owner.isInterface() || Object[].class.getComponentType() == method.owner)) {

        if (log.isTraceEnabled()) {
          log.traceCrypt("INVOKEINTERFACE " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> "
                         + clsInternalName + "." + mname + mdesc + " (interface method found)");
        }
        codeGen.visitMethodInsn(185, clsInternalName, mname, mdesc, true);

      } else {

        if (log.isTraceEnabled()) {
          log.traceCrypt("INVOKEINTERFACE " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> "
                         + clsInternalName + "." + "__jr_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + " (fallback to selector) ");
        }
        // Arguments are packed before the selector call is emitted. This order is kept on every
        // selector path in this class.
        AccessFlags.packArguments(codeGen, mdesc);
        AccessFlags.invokeInterfaceSelector(codeGen, clsInternalName, mname, mdesc);
      }

    } catch (ClassResolutionException e) {
      if (log.isTraceEnabled()) {
        log.traceCrypt("INVOKEINTERFACE " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> "
                       + clsInternalName + "." + mname + mdesc + " (missing dependency)");
      }
      // With an unresolvable owner, no accessibility decision can be made, so the original
      // interface call is kept.
      codeGen.visitMethodInsn(185, clsInternalName, mname, mdesc, true);
    }
  }


  private void rewriteConstructorCall(String clsInternalName, String mname, String mdesc) {
    // This owner is emitted directly without any class resolution or logging.
    if ("java/lang/invoke/MagicLambdaImpl".equals(clsInternalName)) {
      codeGen.visitMethodInsn(183, clsInternalName, "<init>", mdesc, false);
      return;
    }

    try {
      final Class invokedClass = classHelper.resolveClass(clsInternalName);
      final ResolvedMember3 constructor = classHelper.findConstructor(invokedClass, mdesc);
      // A constructor that is not found, or that isAccessible rejects, falls to the constructor
      // selector. Only the direct path writes a trace line.
      if (constructor != null && classHelper.isAccessible(constructor.modifiers, constructor.owner, true)) {

        if (log.isTraceEnabled()) {
          log.traceCrypt("INVOKECONSTRUCTOR " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> "
                          + clsInternalName + "." + mname + mdesc + " (accessible)");
        }
        codeGen.visitMethodInsn(183, clsInternalName, "<init>", mdesc, false);

      } else {
        AccessFlags.packArguments(codeGen, mdesc);
        AccessFlags.invokeConstructorSelector(codeGen, clsInternalName, mdesc);
      }
    } catch (ClassResolutionException e) {
      if (log.isTraceEnabled()) {
        log.traceCrypt("INVOKECONSTRUCTOR " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> "
                       + clsInternalName + "." + mname + mdesc + " (missing dependency)");
      }
      // When the class cannot be resolved, the plain <init> INVOKESPECIAL is kept.
      codeGen.visitMethodInsn(183, clsInternalName, "<init>", mdesc, false);
    }
  }

  private void rewriteSpecialCall(final String clsInternalName, final String mname, final String mdesc) {

    // An owner equal to internalName means a call into the visited class; any other owner is
    // handled as a super call.
    if (clsInternalName.equals(internalName)) {
      rewriteOwnSpecialCall(clsInternalName, mname, mdesc);
    } else {
      rewriteSuperCall(clsInternalName, mname, mdesc);
    }
  }

  private void rewriteOwnSpecialCall(String clsInternalName, String mname, String mdesc) {

    MethodInfo method = classInfo.getStructure().getMethod(mname, mdesc);

    // Looks only in the visited class's own structure. A private instance method declared there
    // keeps its INVOKESPECIAL, while a method not found there, a non-private one or a static one
    // is redirected.
    if (method == null || !Modifier.isPrivate(method.getAccess()) || Modifier.isStatic(method.getAccess())) {

      // The receiver is already on the operand stack, so the static replacement's descriptor must
      // take it as its first parameter. For example, (I)V in class a/B needs to become (La/B;I)V
      // for the stack to match.
      String mdescVer = TypeUtil.prependReceiverType(internalName, mdesc);
      if (log.isTraceEnabled()) {
        log.traceCrypt("INVOKEVIRTUAL " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> "
                        + classInfo.getVersionedClassName() + "." + mname + mdescVer + " (direct versioned call)");
      }
      codeGen.visitMethodInsn(184, classInfo.getVersionedClassName(), mname, mdescVer, false);  // direct call, except as an static method instead of legal virtual

    } else {
      super.visitMethodInsn(183, clsInternalName, mname, mdesc, false);  // direct call, no proxy for private non-static methods
    }
  }

  private void rewriteSuperCall(String clsInternalName, String mname, String mdesc) {
    try {
      final Class invokedClass = classHelper.resolveClass(clsInternalName);
      final ResolvedMember3 method = classHelper.findMethod(invokedClass, mname, mdesc);
      // An accessible super method keeps its INVOKESPECIAL. A method that is not found, or is
      // inaccessible, leaves the try and reaches the super selector at the end.
      if (method != null && classHelper.isAccessible(method.modifiers, method.owner, true)) {
        if (log.isTraceEnabled()) {
          log.traceCrypt("INVOKESUPER " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> "
                          + clsInternalName + "." + mname + mdesc + " (accessible)");
        }
        super.visitMethodInsn(183, clsInternalName, mname, mdesc, false);
        return;

      } else if (method != null && log.isWarnEnabled()) {

        log.warn("INVOKESUPER UNHANDLED " + Modifier.toString(method.modifiers) + " " + method.owner.getName() + "." + mname + mdesc + " from " + internalName + "."
                 + fieldName + fieldDescriptor + " for " + clsInternalName + "." + mname + mdesc);
      }


    } catch (ClassResolutionException e) {
      if (log.isTraceEnabled()) {
        log.traceCrypt("INVOKESUPER " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + internalName
                       + "." + mname + mdesc + " (missing dependency)");
      }
      // An unresolvable owner keeps the original super call.
      super.visitMethodInsn(183, clsInternalName, mname, mdesc, false);
      return;
    }

    if (log.isTraceEnabled()) {
      log.traceCrypt("INVOKESUPER " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + internalName + "."
                     + MethodNames.makeSuperSelector(internalName) + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + " (fallback to selector)");
    }
    // The super selector is invoked on internalName, the visited class, not on the superclass
    // named by clsInternalName.
    AccessFlags.packArguments(codeGen, mdesc);
    AccessFlags.invokeSuperSelector(codeGen, internalName, mname, mdesc);
  }

  private void rewriteStaticCall(final String clsInternalName, final String mname, final String mdesc) {

    // methods with special names are called directly
    if (MethodNames.isSpecialName(mname)) {
      if (log.isTraceEnabled()) {
        log.traceCrypt("INVOKESTATIC " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + clsInternalName
                       + "." + mname + mdesc + " (rebel)");
      }
      super.visitMethodInsn(184, clsInternalName, mname, mdesc, staticCallItf);
      return;
    }

    try {
      final Class invokedClass = classHelper.resolveClass(clsInternalName);
      // findStaticMethod restricts the lookup to static members, so a same-named instance method
      // counts as not found here.
      final ResolvedMember3 method = classHelper.findStaticMethod(invokedClass, mname, mdesc);
      if (method == null) {
        if (log.isWarnEnabled()) {
          log.warn("INVOKESTATIC NOT FOUND from " + internalName + "." + fieldName + fieldDescriptor + " for " + clsInternalName + "." + mname + mdesc);
        }
        super.visitMethodInsn(184, clsInternalName, mname, mdesc, staticCallItf);
        return;

      } else if (!method.proxied) {
        if (log.isWarnEnabled() && !classHelper.isAccessible(method.modifiers, method.owner, true)) {
          log.warn("INVOKESTATIC NOT ACCESSIBLE " + Modifier.toString(method.modifiers) + " " + method.owner.getName() + "." + mname + mdesc + " from " + internalName
                   + "." + fieldName + fieldDescriptor + " for " + clsInternalName + "." + mname + mdesc);
        }
        if (log.isTraceEnabled()) {
          log.traceCrypt(
            "INVOKESTATIC " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + clsInternalName + "." + mname
            + mdesc + " (accessible original)");
        }
        super.visitMethodInsn(184, clsInternalName, mname, mdesc, staticCallItf);
        return;

      } else {
        // For a proxied method, the owner's versioned structure decides: a static method with this
        // name and descriptor there keeps the direct call.
        final ClassInfo invokedClsInfo = RebelClassUtil.getRebelClass(method.owner);
        MethodInfo methodInfo = invokedClsInfo.getVersionedStructure().getMethod(mname, mdesc);
        if (methodInfo != null && Modifier.isStatic(methodInfo.getAccess())) {
          if (log.isTraceEnabled()) {
            log.traceCrypt(
              "INVOKESTATIC " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + clsInternalName + "."
              + mname + mdesc + " (acessible versioned)");
          }
          super.visitMethodInsn(184, clsInternalName, mname, mdesc, staticCallItf);
          return;

        } else if (log.isWarnEnabled()) {
          methodInfo = invokedClsInfo.getOriginalStructure().getMethod(mname, mdesc);
          if(methodInfo == null || !Modifier.isStatic(methodInfo.getAccess())) {
            log.warn(
              "INVOKESTATIC UNHANDLED " + Modifier.toString(method.modifiers) + " " + method.owner.getName() + "." + mname + mdesc + " from " + internalName + "."
              + fieldName + fieldDescriptor + " for " + clsInternalName + "." + mname + mdesc);
          }
        }
      }

    } catch (ClassResolutionException e) {
      if (log.isTraceEnabled()) {
        log.traceCrypt("INVOKESTATIC " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + clsInternalName
                       + "." + mname + mdesc + " (missing dependency)");
      }
      // An unresolvable owner keeps the original static call together with its stored itf flag.
      super.visitMethodInsn(184, clsInternalName, mname, mdesc, staticCallItf);
      return;
    }

    if (log.isTraceEnabled()) {
      log.traceCrypt(
        "INVOKESTATIC " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + clsInternalName + "." + mname
        + mdesc + " (selector fallback)");
    }
    AccessFlags.packArguments(codeGen, mdesc);
    AccessFlags.invokeStaticSelector(codeGen, clsInternalName, mname, mdesc);
  }

  private void rewriteVirtualCall(String clsInternalName, String mname, String mdesc) {
    if (clsInternalName.equals("java/lang/Object") && mname.equals("clone") && mdesc.equals("()Ljava/lang/Object;")) {
      // The receiver already on the stack becomes the single Object argument of invokeObjectClone,
      // so the stack shape stays the same as the original call.
      super.visitMethodInsn(184, TypeDescriptor.getInternalName(ReloaderUtil2.class), "invokeObjectClone", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
      return;
    }

    // Declared outside the try so the package-access check after it can reuse the resolved class.
    Class invokedClass = null;
    try {
      invokedClass = classHelper.resolveClass(clsInternalName);
      final ResolvedMember3 method = classHelper.findMethod(invokedClass, mname, mdesc);
      // Private methods are excluded even when isAccessible accepts them, so they always end up at
      // a selector.
      if (method != null && !Modifier.isPrivate(method.modifiers) && classHelper.isAccessible(method.modifiers, method.owner, true)) {
        if (log.isTraceEnabled()) {
          log.traceCrypt("INVOKEVIRTUAL " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + clsInternalName
                          + "." + mname + mdesc + " (accessible)");
        }
        super.visitMethodInsn(182, clsInternalName, mname, mdesc, false);
        return;

      } else if (method != null && log.isWarnEnabled()) {

        log.warn("INVOKEVIRTUAL UNHANDLED " + Modifier.toString(method.modifiers) + " " + method.owner.getName() + "." + mname + mdesc + " from " + internalName + "."
                 + fieldName + fieldDescriptor + " for " + clsInternalName + "." + mname + mdesc);
      }

    } catch (ClassResolutionException e) {
      if (log.isTraceEnabled()) {
        log.traceCrypt("INVOKEVIRTUAL " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + internalName
                       + "." + mname + mdesc + " (missing dependency)");
      }
      // An unresolvable owner keeps the original INVOKEVIRTUAL.
      super.visitMethodInsn(182, clsInternalName, mname, mdesc, false);
      return;
    }

    // methods that are neither public nor protected go through the package selector
    boolean nonAccessible = false;
    // getRebelClass can return null here; in that case nonAccessible stays false and the ordinary
    // virtual selector is used.
    ClassInfo invokedClsInfo = RebelClassUtil.getRebelClass(invokedClass);
    if (invokedClsInfo != null) {
      MethodInfo method2 = invokedClsInfo.getOriginalStructure().getMethod(mname, mdesc);
      // Checks the original structure, so a method declared with no access modifier
      // (package-private), or a private one, selects the package selector even if a later version
      // changed its access.
      if (method2 != null && !Modifier.isPublic(method2.getAccess()) && !Modifier.isProtected(method2.getAccess())) {
        nonAccessible = true;
      }
    }

    if (log.isTraceEnabled()) {
      log.traceCrypt("INVOKEVIRTUAL " + clsInternalName + "." + mname + mdesc + " from " + internalName + "." + fieldName + fieldDescriptor + " -> " + internalName + "."
                      + (nonAccessible ? "__jr_package_selector__" : "__jr_selector__") + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + " (selector fallback)");
    }
    // Arguments are packed once, before either selector is chosen.
    AccessFlags.packArguments(codeGen, mdesc);
    if (nonAccessible) {
      AccessFlags.invokePackageSelector(codeGen, clsInternalName, mname, mdesc);
    } else {
      AccessFlags.invokeVirtualSelector(codeGen, clsInternalName, mname, mdesc);
    }
  }

  // GETSTATIC, PUTSTATIC, GETFIELD and PUTFIELD instructions

  public void visitFieldInsn(int opcode, String clsInternalName, String fieldName, String fieldDescriptor) {

    // Timed the same way as visitMethodInsn; the stopwatch may be null.
    PerfTimer stopWatch = PerfTimer.createStopWatch("ProxyVerMethodVisitor");
    try {
      boolean staticCall = opcode == 178 || opcode == 179; // GETSTATIC or PUTSTATIC
      try {
        final Class invokedClass = classHelper.resolveClass(clsInternalName);
        // The staticCall flag makes the lookup search for a field of the same kind as the opcode.
        // For example, GETFIELD never matches a static field.
        final ResolvedMember3 method = classHelper.findField(invokedClass, fieldName, fieldDescriptor, staticCall);
        if (method == null) {
          if (log.isWarnEnabled()) {
            // The parameters fieldName and fieldDescriptor shadow the inherited fields, so
            // this.fieldName and this.fieldDescriptor supply the text after "from" while the plain
            // names refer to the accessed field.
            log.warn(opcodeName(opcode) + " NOT FOUND" + " from " + internalName + "." + this.fieldName + this.fieldDescriptor + " for " + clsInternalName + "." + fieldName
                     + fieldDescriptor);
          }
          // A field that is not found is kept as written, and a warning is logged.
          super.visitFieldInsn(opcode, clsInternalName, fieldName, fieldDescriptor);
          return;

        } else if (!method.proxied) {
          if (log.isTraceEnabled()) {
            log.traceCrypt(opcodeName(opcode) + " " + clsInternalName + "." + fieldName + fieldDescriptor + " from " + internalName + "." + this.fieldName
                           + this.fieldDescriptor + " -> " + clsInternalName + "." + fieldName + fieldDescriptor + " (original accessible)");
          }
          super.visitFieldInsn(opcode, clsInternalName, fieldName, fieldDescriptor);
          return;
        }

        final ClassInfo invokedClsInfo = RebelClassUtil.getRebelClass(method.owner);
        FieldInfo2 field = invokedClsInfo.getVersionedStructure().getField(fieldName, fieldDescriptor);
        // The direct instruction is kept only if all three conditions hold: the versioned
        // structure has the field, its static-ness equals the opcode's kind, and the owner's class
        // is not proxy-restricted.
        if (field != null && Modifier.isStatic(field.getAccess()) == staticCall && !invokedClsInfo.isProxyRestricted()) {
          if (log.isTraceEnabled()) {
            log.traceCrypt(opcodeName(opcode) + " " + clsInternalName + "." + fieldName + fieldDescriptor + " from " + internalName + "." + this.fieldName + this.fieldDescriptor
                           + " -> " + clsInternalName + "." + fieldName + fieldDescriptor + " (proxy)");
          }
          super.visitFieldInsn(opcode, clsInternalName, fieldName, fieldDescriptor);
          return;
        }

        // access the field through the class that actually declares it
        final String versionRef = method.owner.getName().replace('.', '/');

        if (log.isTraceEnabled()) {
          log.traceCrypt(opcodeName(opcode) + " " + clsInternalName + "." + fieldName + fieldDescriptor + " from " + internalName + "." + this.fieldName
                         + this.fieldDescriptor + " -> " + versionRef + "." + fieldName + fieldDescriptor + " (versioned)");
        }

        // versionRef converts the declaring class's binary name to internal form, so
        // com.example.Foo becomes com/example/Foo. The static emitters also receive whether that
        // declaring type is an interface. Any opcode outside 178 to 181 throws
        // IllegalArgumentException, which the ClassResolutionException handler does not catch.
        switch (opcode) {
          case 181: // PUTFIELD
            emitPutField(versionRef, fieldName, fieldDescriptor);
            break;
          case 180: // GETFIELD
            emitGetField(versionRef, fieldName, fieldDescriptor);
            break;
          case 179: // PUTSTATIC
            emitPutStatic(versionRef, fieldName, fieldDescriptor, method.owner.isInterface());
            break;
          case 178: // GETSTATIC
            emitGetStatic(versionRef, fieldName, fieldDescriptor, method.owner.isInterface());
            break;
          default:
            throw new IllegalArgumentException("unexpected opcode: " + opcode);
        }

      } catch (ClassResolutionException e) {
        if (log.isTraceEnabled()) {
          log.traceCrypt(opcodeName(opcode) + " " + clsInternalName + "." + fieldName + fieldDescriptor + " from " + internalName + "." + this.fieldName + this.fieldDescriptor
                         + " -> " + clsInternalName + "." + fieldName + fieldDescriptor + " (missing dependency)");
        }
        // An unresolvable owner keeps the original field instruction.
        super.visitFieldInsn(opcode, clsInternalName, fieldName, fieldDescriptor);
      }

    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }
}
