/*
 * Rewrites the method-call and field-access instructions of one visited method so they reach the
 * current version of managed classes. visitMethodInsn dispatches each call by opcode to a rewrite
 * method. Each rewrite method loads the owner through classHelper and resolves the member. It then
 * keeps the original instruction, redirects to a generated helper on the visited class, or packs
 * the arguments and calls a selector method of type (I[Ljava/lang/Object;)Ljava/lang/Object;. When
 * the owner cannot be loaded (ClassResolutionException), the original instruction is kept.
 * visitFieldInsn applies the same scheme to field instructions, and four static Class fields
 * lazily cache helper classes shared by all instances.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// Rewrites bytecode to call versioned methods.
public class VersionedMethodVisitor extends FieldAccessGenerator {

  private static final RebelLogger log = RebelLogger.getInstance("Core-Ver");
  /**
   * Each cache is read into a local, filled with a class literal if null, then used, so concurrent
   * first uses can only store the same value twice.
   */
  static Class cloneHelperClass;
  static Class constructorHelperClass;
  static Class selectorErrorClass;
  static Class objectClass;

  public VersionedMethodVisitor(MethodVisitor mv, String targetClassInternalName, ResourceContext2 resources, int access, String name, String descriptor) {
    super(mv, targetClassInternalName, resources, access, name, descriptor);
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // Only the debug name changes; with the flag on, a local called "this" is reported as "that",
    // while type, range and slot index pass through untouched.
    if (FeatureFlags.isRenameThis()) name = name.equals("this") ? "that" : name;
    super.visitLocalVariable(name, desc, signature, start, end, index);
  }
  
  /**
   * Every rewrite path ignores the incoming itf flag and chooses its own interface bit for the
   * emitted instruction.
   */
  public void visitMethodInsn(int opcode, String owner, final String name, final String desc, boolean itf) {
    // The timer may be null; the finally block stops it on every return and on exceptions.
    PerfTimer stopWatch = PerfTimer.createStopWatch("VerMethodVisitor");
    try {
      // For array class, super.visitMethodInsn() is fine
      if (owner.charAt(0) == '[') {
        // Array owners are descriptors such as "[I", which classHelper is never asked to load, so
        // the call is emitted unchanged.
        super.visitMethodInsn(opcode, owner, name, desc, itf);
        return;
      }

      if (opcode == INVOKESPECIAL) {
        if ("<init>".equals(name)) {
          // Constructor calls stay untouched unless the JVM reports hotswap or full capability;
          // only then are they resolved and possibly redirected.
          if (!JvmCapabilities.isHotswapCapable() && !JvmCapabilities.isFullCapabilityAvailable()) {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            return;
          }
          // Both object creation and this()/super() calls inside constructors arrive here as
          // INVOKESPECIAL of <init>.
          rewriteInvokeConstructor(owner, name, desc);
        } else {
          rewriteInvokeSpecial(owner, name, desc);
        }
      }
      else if (opcode == INVOKESTATIC) {
        rewriteInvokeStatic(owner, name, desc);
      }
      else if (opcode == INVOKEINTERFACE) {
        rewriteInvokeInterface(owner, name, desc);
      }
      else {
        // Any opcode other than INVOKESPECIAL, INVOKESTATIC and INVOKEINTERFACE is treated as a
        // virtual call.
        rewriteInvokeVirtual(owner, name, desc);
      }
    } finally {
      if(stopWatch != null)
        stopWatch.stop();
    }
  }

  /**
   * The INVOKEINTERFACE is kept only when the resolved method is declared by an interface or by
   * java.lang.Object. An unresolved method, or one declared by any other class, falls through to
   * the interface selector.
   */
  private void rewriteInvokeInterface(final String owner, final String name, final String desc) {
    try {
      ResolvedMember3 member = classHelper.resolveMethod(classHelper.loadClass(owner), name, desc);
      if (member != null) {
        boolean direct = member.owner.isInterface();
        if (!direct) {
          // methods of java.lang.Object may also be called through an interface
          Class objectType = objectClass;
          if (objectType == null) {
            objectType = Object.class;
            objectClass = objectType;
          }
          // Identity comparison is enough because java.lang.Object has a single Class object.
          direct = objectType == member.owner;
        }
        if (direct) {
          if (log.isTraceEnabled()) log.traceCrypt("INVOKEINTERFACE "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+name+desc+" (interface method found)");
          codeGen.emitMethodInsn(INVOKEINTERFACE, owner, name, desc, true);
          return;
        }
      }
    }
    catch (ClassResolutionException ct) {
      if (log.isTraceEnabled()) log.traceCrypt("INVOKEINTERFACE "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+name+desc+" (missing dependency)");
      // An owner that cannot be loaded keeps the original interface call instead of the selector.
      codeGen.emitMethodInsn(INVOKEINTERFACE, owner, name, desc, true);
      return;
    }
    if (log.isTraceEnabled()) {
      log.traceCrypt("INVOKEINTERFACE "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+"__jr_selector__"+"(I[Ljava/lang/Object;)Ljava/lang/Object;"+" (fallback to selector) ");
    }
    // prepareArguments first packs the call's arguments for the selector; emitInterfaceSelector
    // then emits the selector call and return handling for this name and descriptor.
    AccessFlags.prepareArguments(codeGen, desc);
    AccessFlags.emitInterfaceSelector(codeGen, owner, name, desc);
  }
  
  private void rewriteInvokeConstructor(String owner, String name, String desc) {
    // Constructors of this owner are always emitted as a plain INVOKESPECIAL without any
    // resolution.
    if ("java/lang/invoke/MagicLambdaImpl".equals(owner)) {
      codeGen.emitMethodInsn(INVOKESPECIAL, owner, "<init>", desc, false);
      return;
    }
    try {
      ResolvedMember3 member = classHelper.resolveConstructor(classHelper.loadClass(owner), desc);
      if (member != null) {
        // The magic-accessor capability flag is passed into the accessibility check, so the same
        // constructor may be called directly on one JVM and redirected on another.
        if (classHelper.isAccessible(member.modifiers, member.owner, JvmCapabilities.isMagicAccessorAvailable())) {
          if (log.isTraceEnabled()) log.traceCrypt("INVOKECONSTRUCTOR "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+name+desc+" (accessible)");
          codeGen.emitMethodInsn(INVOKESPECIAL, owner, "<init>", desc, false);
          return;
        }
        else {
          // An inaccessible constructor is reached through a constructor of the visited class
          // itself (internalName, not owner), whose descriptor is desc with the marker type
          // appended. A value for that extra parameter is emitted just before the call.
          Class ch = constructorHelperClass;
          if (ch == null) {
            ch = RebelMarker.class;
            constructorHelperClass = ch;
          }
          String consDesc2 = TypeUtil.appendParamType(TypeDescriptor.getType(ch), desc);
          if (log.isTraceEnabled()) log.traceCrypt("INVOKECONSTRUCTOR "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+name+consDesc2+" (protected)");
          codeGen.emitType((String) null);
          codeGen.emitMethodInsn(INVOKESPECIAL, internalName, "<init>", consDesc2, false);
          return;
        }
      }
    }
    catch (ClassResolutionException ct) {
      if (log.isTraceEnabled()) log.traceCrypt("INVOKECONSTRUCTOR "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+name+desc+" (missing dependency)");
      codeGen.emitMethodInsn(INVOKESPECIAL, owner, "<init>", desc, false);
      return;
    }

    // If fell out here, then constructor was not found, so generate selector:
    AccessFlags.prepareArguments(codeGen, desc);
    // Reached only when the owner loaded but no constructor matched desc; the arguments are packed
    // and the constructor selector builds the object.
    AccessFlags.emitConstructorSelector(codeGen, owner, desc);
  }

  /**
   * There are three cases. A call on the visited class goes to rewriteSuperInterfaceCall; an owner
   * that loads as an interface gets the interface handling below. Everything else, including the
   * first class's runtime name, ends in a super-class rewrite chosen by magic-accessor
   * availability.
   */
  private void rewriteInvokeSpecial(final String superClass, final String name, final String desc) {
    // call on the class being visited itself
    if (superClass.equals(internalName)) {
      rewriteSuperInterfaceCall(superClass, name, desc);
      return;
    }
    if (!superClass.equals(classInfo.getFirstClass().runtimeName)) {
      try {
        Class superKlass = classHelper.loadClass(superClass);
        if (superKlass.isInterface()) { // this is only for super interfaces:
          ResolvedMember3 member = classHelper.resolveMethod(superKlass, name, desc);
          if (member != null) {
            // walk up until the declaring class or the first managed class
            while (superKlass != member.owner && !RebelClassUtil.isManaged(superKlass)) {
              superKlass = superKlass.getSuperclass();
            }
            if (superKlass==member.owner) { // no managed class in between
              super.visitMethodInsn(INVOKESPECIAL, superClass, name, desc, true);
              return;
            } else {
              // After prepareArguments, the SymbolTable index of name+desc is pushed and swapped
              // under the packed array, giving the stack the (int, Object[]) shape the selector
              // expects. convertReturn then turns its Object result back into desc's return type.
              AccessFlags.prepareArguments(codeGen, desc);
              codeGen.emitIndex(SymbolTable.indexOf(name, desc));
              codeGen.swap();
              codeGen.emitMethodInsn(
                INVOKESPECIAL, 
                superClass, 
                "__jr_selector__", 
                "(I[Ljava/lang/Object;)Ljava/lang/Object;",
                true
              );
              AccessFlags.convertReturn(codeGen, desc);
              return;
            }
          } else {
            // interface method not resolved: look for a managed class in the hierarchy
            while (superKlass!=null && !RebelClassUtil.isManaged(superKlass)) {
              superKlass = superKlass.getSuperclass();
            }
            if (superKlass!=null) {
              AccessFlags.prepareArguments(codeGen, desc);
              codeGen.emitIndex(SymbolTable.indexOf(name, desc));
              codeGen.swap();
              codeGen.emitMethodInsn(
                INVOKESPECIAL, 
                superClass, 
                "__jr_selector__", 
                "(I[Ljava/lang/Object;)Ljava/lang/Object;",
                true
              );
              AccessFlags.convertReturn(codeGen, desc);
            } else { // emit code that throws the selector error:
              codeGen.emitBegin();
              codeGen.emitType(superClass);
              codeGen.push(0);
              Class errorHelper = selectorErrorClass;
              if (errorHelper == null) {
                errorHelper = SelectorErrors.class;
                selectorErrorClass = errorHelper;
              }
              codeGen.emitThrow(TypeDescriptor.getType(errorHelper), MethodDescriptor.getMethod("NoSuchMethodError resolveSelectorError(String, int)"));
              codeGen.emitEnd();
            }
            return;
          }
        }
      } catch (Exception e) {
        if (log.isTraceEnabled()) log.traceCrypt("INVOKESUPER on interface "+superClass+"."+name+desc+" failed");
        super.visitMethodInsn(INVOKESPECIAL, superClass, name, desc, true);
        return;
      }
    }
    if (JvmCapabilities.isMagicAccessorAvailable()) {
      rewriteSuperClassCall(superClass, name, desc);
    }
    else {
      rewriteSuperProxyCall(superClass, name, desc);
    }
  }


  /**
   * Used when the INVOKESPECIAL owner is the visited class. A native method in the first class is
   * called as is; otherwise the call becomes INVOKESTATIC on the runtime class, with the owner
   * type prepended to desc so the receiver already on the stack becomes the first argument.
   */
  private void rewriteSuperInterfaceCall(final String superClassName, final String name, final String desc) {
    // if called method is versioned but already has been visited
    // by VersionAnalyzer it is native and can be returned as it is.
    // Otherwise local superclass method must be explicitly called as static.
    MethodInfo mi = classInfo.getFirstClass().findMethod(name, desc);
    if (mi != null && Modifier.isNative(mi.getAccess())) {
      super.visitMethodInsn(INVOKESPECIAL, superClassName, name, desc, false);
      return;
    }
    super.visitMethodInsn(INVOKESTATIC, classInfo.getRuntimeInternalName(), name, TypeUtil.prependReceiverType(superClassName, desc), false);
  }


  /**
   * Three steps are tried in order. Each reflective step is bracketed by RebelState.enter() and a
   * finally exit(), so the state stays balanced on every return and throw.
   */
  private void rewriteSuperProxyCall(final String superClassName, final String name, final String desc) {
    // 1. existing super proxy method
    RebelState.enter();
    try {
      String methodName = RebelNames.makeJrmaName(name, desc, internalName);
      // Only existence matters: if targetClass declares the generated proxy for this name, desc
      // and class, the call goes virtually to it; NoSuchMethodException moves on to step 2.
      ReflectionMemberResolver.findDeclaredMethod(targetClass, methodName, desc);
      if (log.isTraceEnabled()) log.traceCrypt("INVOKESUPER "+superClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+methodName+desc+" (super proxy exists)");
      codeGen.emitMethodInsn(INVOKEVIRTUAL, internalName, methodName, desc, false);
      return;
    }
    catch (SecurityException ex) {
      throw RebelJarUtil.logAndRethrow(ex);
    }
    catch (NoSuchMethodException ex) {
      // No proxy found, we proceed
    }
    catch (NoClassDefFoundError ex) {
      // A class missing while reflecting keeps the original super call rather than trying further
      // steps.
      super.visitMethodInsn(INVOKESPECIAL, superClassName, name, desc, false);
      return;
    }
    finally {
      RebelState.exit();
    }

    // 2. final public methods should be invoked directly
    RebelState.enter();
    try {
      // getMethod sees only public methods, so this step detects public final ones. Parameter
      // types are loaded from desc with the class source's loader; a final method cannot be
      // overridden, so INVOKEVIRTUAL on the super class reaches the same body.
      Method m = targetClass.getMethod(name, TypeUtil.loadType(TypeDescriptor.getType(desc), classSource.getClassLoader()));
      if (Modifier.isFinal(m.getModifiers())) {
        if (log.isTraceEnabled()) log.traceCrypt("INVOKESUPER "+superClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+fieldName+fieldDescriptor+" (public final method)");
        super.visitMethodInsn(INVOKEVIRTUAL, superClassName, name, desc, false);
        return;
      }
    }
    catch (SecurityException ex) {
      throw RebelJarUtil.logAndRethrow(ex);
    }
    catch (NoSuchMethodException ex) {
    }
    catch (ClassNotFoundException ex) {
      // A parameter type that cannot be loaded also keeps the original super call, while a method
      // simply not found falls through to step 3.
      super.visitMethodInsn(INVOKESPECIAL, superClassName, name, desc, false);
      return;
    }
    catch (NoClassDefFoundError ex) {
      super.visitMethodInsn(INVOKESPECIAL, superClassName, name, desc, false);
      return;
    }
    finally {
      RebelState.exit();
    }

    // 3. fall back to the super selector
    if (log.isTraceEnabled()) log.traceCrypt("INVOKESUPER "+superClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+RebelNames.makeSuperSelector(internalName)+"(I[Ljava/lang/Object;)Ljava/lang/Object;"+" (fallback to selector)");
    // The super selector is emitted on the visited class (internalName), not on the super class.
    AccessFlags.prepareArguments(codeGen, desc);
    AccessFlags.emitSuperSelector(codeGen, internalName, name, desc);
  }


  /**
   * This path is taken when a magic accessor is available. A resolved member that passes the
   * accessibility check keeps its INVOKESPECIAL; a resolved but failing member is logged as
   * unhandled, and it then shares the super selector with unresolved ones.
   */
  private void rewriteSuperClassCall(String superClassName, String name, String desc) {
    try {
      ResolvedMember3 member = classHelper.resolveMethod(classHelper.loadClass(superClassName), name, desc);
      if (member != null && classHelper.isAccessible(member.modifiers, member.owner, true)) {
        if (log.isTraceEnabled()) log.traceCrypt("INVOKESUPER "+superClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+superClassName+"."+name+desc+" (accessible)");
        super.visitMethodInsn(INVOKESPECIAL, superClassName, name, desc, false);
        return;
      }
      if (member != null && log.isWarnEnabled()) {
        log.warn("INVOKESUPER UNHANDLED "+Modifier.toString(member.modifiers)+" "+member.owner.getName()+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" for "+superClassName+"."+name+desc);
      }
    }
    catch (ClassResolutionException ct) {
      if (log.isTraceEnabled()) log.traceCrypt("INVOKESUPER "+superClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+name+desc+" (missing dependency)");
      super.visitMethodInsn(INVOKESPECIAL, superClassName, name, desc, false);
      return;
    }
    if (log.isTraceEnabled()) log.traceCrypt("INVOKESUPER "+superClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+RebelNames.makeSuperSelector(internalName)+"(I[Ljava/lang/Object;)Ljava/lang/Object;"+" (fallback to selector)");
    AccessFlags.prepareArguments(codeGen, desc);
    AccessFlags.emitSuperSelector(codeGen, internalName, name, desc);
  }

  
  
  /**
   * The order of checks matters: the two reserved names come first, then resolution, native,
   * private-of-target, non-proxied and versioned cases, and the selector only when all of these
   * miss.
   */
  private void rewriteInvokeStatic(final String ownerClass, final String name, final String desc) {
    // enum copy method, redirected to the runtime class being visited:
    if ("__jr_copy_enum_filed__".equals(name)) {
      // The enum copy helper is always called on the runtime class, whatever owner the instruction
      // names.
      if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+classInfo.getRuntimeInternalName()+"."+name+desc+" (rebel)");
      super.visitMethodInsn(INVOKESTATIC, classInfo.getRuntimeInternalName(), name, desc, false);
      return;
    }
    // __JR_CLASS__ is left as it is
    if ("__JR_CLASS__".equals(name)) {
      if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClass+"."+name+desc+" (rebel)");
      super.visitMethodInsn(INVOKESTATIC, ownerClass, name, desc, false);
      return;
    }

    // Resolve static method:
    try {
      ResolvedMember3 member = classHelper.resolveStaticMethod(classHelper.loadClass(ownerClass), name, desc);
      if (member == null) {
        if (log.isWarnEnabled()) log.warn("INVOKESTATIC NOT FOUND from "+internalName+"."+fieldName+fieldDescriptor+" for "+ownerClass+"."+name+desc);
        // An unresolved static call is kept as is, with a warning, not sent to the selector.
        super.visitMethodInsn(INVOKESTATIC, ownerClass, name, desc, false);
        return;
      }

      // Native access is also OK:
      if (Modifier.isNative(member.modifiers)) {
        if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClass+"."+name+desc+" (native)");
        super.visitMethodInsn(INVOKESTATIC, ownerClass, name, desc, false);
        return;
      }

      // Private static method of the visited class:
      if (Modifier.isPrivate(member.modifiers) && targetClass.equals(member.owner)) {
        if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+classInfo.getRuntimeInternalName()+"."+RebelNames.markRsSuffix(name)+desc+" (private)");
        super.visitMethodInsn(INVOKESTATIC, classInfo.getRuntimeInternalName(), RebelNames.markRsSuffix(name), desc, false);
        return;
      }
      
      // Members that are not proxied are always called directly; inaccessibility only adds a
      // warning.
      if (!member.proxied) {
        if (log.isWarnEnabled() && !classHelper.isAccessible(member.modifiers, member.owner, true)) {
          log.warn("INVOKESTATIC NOT ACCESSIBLE "+Modifier.toString(member.modifiers)+" "+member.owner.getName()+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" for "+ownerClass+"."+name+desc);
        }
        if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClass+"."+name+desc+" (accessible original)");
        super.visitMethodInsn(INVOKESTATIC, ownerClass, name, desc, false);
        return;
      }
      
      // If this is our static method we may be able to call versioned version of it:
      ClassInfo rebelOwner = RebelClassUtil.getRebelClass(member.owner);
      MethodInfo m = rebelOwner.getVersionedClass().findMethod(name, desc);
      // A versioned class that still declares the method as static keeps the direct call; a method
      // missing there, or no longer static, goes to the selector.
      if (m != null && Modifier.isStatic(m.getAccess())) {
        if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClass+"."+name+desc+" (acessible versioned)");
        super.visitMethodInsn(INVOKESTATIC, ownerClass, name, desc, false);
        return;
      }
      if (log.isWarnEnabled()) {
        // The warning is logged only when the original class lacks a static method with this name
        // and desc; in both cases control continues to the selector.
        m = rebelOwner.getOriginalClass().findMethod(name, desc);
        if (m == null || !Modifier.isStatic(m.getAccess())) {
          log.warn("INVOKESTATIC UNHANDLED "+Modifier.toString(member.modifiers)+" "+member.owner.getName()+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" for "+ownerClass+"."+name+desc);
        }
      }
    }
    catch (ClassResolutionException ct) {
      if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClass+"."+name+desc+" (missing dependency)");
      super.visitMethodInsn(INVOKESTATIC, ownerClass, name, desc, false);
      return;
    }
    if (log.isTraceEnabled()) log.traceCrypt("INVOKESTATIC "+ownerClass+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClass+"."+name+desc+" (selector fallback)");
    AccessFlags.prepareArguments(codeGen, desc);
    AccessFlags.emitStaticSelector(codeGen, ownerClass, name, desc);
  }

  
  
  private void rewriteInvokeVirtual(String owner, String name, String desc) {
    // Object.clone() is routed through a static helper
    if (owner.equals("java/lang/Object") && name.equals("clone") && desc.equals("()Ljava/lang/Object;")) {
      // Only an exact java/lang/Object.clone() call is replaced. The static helper takes the
      // receiver already on the stack as its argument and returns Object, so the stack shape is
      // unchanged.
      Class ch = cloneHelperClass;
      if (ch == null) {
        ch = ReflectionHelper3.class;
        cloneHelperClass = ch;
      }
      super.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ch), "invokeObjectClone", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
      return;
    }
    // ownerClass is declared outside the try because the selector choice below needs it after
    // resolution.
    Class ownerClass = null;
    try {
      ownerClass = classHelper.loadClass(owner);
      ResolvedMember3 member = classHelper.resolveMethod(ownerClass, name, desc);
      if (member != null) {
        // Private members are always checked with false; others use true only when the magic
        // accessor exists.
        boolean publicOnly = JvmCapabilities.isMagicAccessorAvailable() && !Modifier.isPrivate(member.modifiers);
        if (classHelper.isAccessible(member.modifiers, member.owner, publicOnly)) {
          if (log.isTraceEnabled()) log.traceCrypt("INVOKEVIRTUAL "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+name+desc+" (accessible)");
          super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);
          return;
        }
        // An inaccessible protected method has two routes. A final one goes to the generated
        // accessor named by makeJrmaName on the visited class; a non-final one is called virtually
        // on the visited class itself, with a warning.
        if (Modifier.isProtected(member.modifiers)) {
          if (Modifier.isFinal(member.modifiers)) {
            String methodName = RebelNames.makeJrmaName(name, desc, internalName);
            if (log.isTraceEnabled()) log.traceCrypt("INVOKEVIRTUAL "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+methodName+desc+" (protected final)");
            codeGen.emitMethodInsn(INVOKEVIRTUAL, internalName, methodName, desc, false);
            return;
          }
          else {
            if (log.isWarnEnabled()) log.warn("INVOKEVIRTUAL DIRECT PROTECTED "+Modifier.toString(member.modifiers)+" "+member.owner.getName()+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" for "+owner+"."+name+desc);
            if (log.isTraceEnabled()) log.traceCrypt("INVOKEVIRTUAL "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+name+desc+" (protected subclass)");
            super.visitMethodInsn(INVOKEVIRTUAL, internalName, name, desc, false);
            return;
          }
        }
      }
      if (member != null && log.isWarnEnabled()) {
        log.warn("INVOKEVIRTUAL UNHANDLED "+Modifier.toString(member.modifiers)+" "+member.owner.getName()+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" for "+owner+"."+name+desc);
      }
    }
    catch (ClassResolutionException ct) {
      if (log.isTraceEnabled()) log.traceCrypt("INVOKEVIRTUAL "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+name+desc+" (missing dependency)");
      // An unloadable owner keeps the original virtual call.
      super.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);
      return;
    }
    // find out if has non-public super class method in the family:
    boolean hasNonPublicSuperMethod = false;
    ClassInfo ci = RebelClassUtil.getRebelClass(ownerClass);
    if (ci != null) {
      // check if there is a method in the hierarchy that is neither public nor protected:
      MethodInfo mi = ci.getOriginalClass().findMethod(name, desc);
      // Example: a method with default or private access in the original class sets the flag and
      // uses the virtual selector; a public or protected one, or none at all, leads to
      // emitDirectCall.
      if (mi!=null && !Modifier.isPublic(mi.getAccess()) && !Modifier.isProtected(mi.getAccess())) {
        hasNonPublicSuperMethod = true;
      }
    }

    if (log.isTraceEnabled()) log.traceCrypt("INVOKEVIRTUAL "+owner+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+"__jr_selector__"+"(I[Ljava/lang/Object;)Ljava/lang/Object;"+" (selector fallback)");
    AccessFlags.prepareArguments(codeGen, desc);
    if (hasNonPublicSuperMethod)
      AccessFlags.emitVirtualSelector(codeGen, owner, name, desc);
    else 
      AccessFlags.emitDirectCall(codeGen, owner, name, desc);
  }
  
  /**
   * Field instructions are resolved like methods. Proxied fields keep direct access only while the
   * versioned class still has the field with the same staticness and the owner is unmodified.
   * Other proxied fields use emitted accessor code, and inaccessible non-proxied fields use
   * generated getters or setters on the visited class.
   */
  public void visitFieldInsn(final int opcode, final String ownerClassName, final String name, final String desc) {
    PerfTimer stopWatch = PerfTimer.createStopWatch("VerMethodVisitor");
    try {
      // Staticness comes from the opcode alone, and resolveField uses it to choose between static
      // and instance fields.
      boolean isStatic = (opcode == GETSTATIC || opcode == PUTSTATIC);
      try {
        ResolvedMember3 member = classHelper.resolveField(classHelper.loadClass(ownerClassName), name, desc, isStatic);
        if (member == null) {
          if (log.isWarnEnabled()) log.warn(opcodeName(opcode)+" NOT FOUND"+" from "+internalName+"."+fieldName+fieldDescriptor+" for "+ownerClassName+"."+name+desc);
          super.visitFieldInsn(opcode, ownerClassName, name, desc);
          return;
        }
        if (member.proxied) {
          ClassInfo rebelOwner = RebelClassUtil.getRebelClass(member.owner);
          FieldDescriptor h = rebelOwner.getVersionedClass().findField(name, desc);
          if (h != null && Modifier.isStatic(h.getAccess()) == isStatic && !rebelOwner.isModified()) {
            if (log.isTraceEnabled()) log.traceCrypt(opcodeName(opcode)+" "+ownerClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClassName+"."+name+desc+" (proxy)");
            super.visitFieldInsn(opcode, ownerClassName, name, desc);
            return;
          }
          // The declaring class's binary name is converted to internal form, for example "a.b.C"
          // to "a/b/C", and may differ from the owner the instruction named.
          String owner = member.owner.getName().replace('.', '/');
          if (log.isTraceEnabled()) log.traceCrypt(opcodeName(opcode)+" "+ownerClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+owner+"."+name+desc+" (versioned)");
          switch (opcode) {
            case GETSTATIC:
              emitFieldSet(owner, name, desc, member.owner.isInterface());
              break;
            case PUTSTATIC:
              emitFieldSetCast(owner, name, desc, member.owner.isInterface());
              break;
            case GETFIELD:
              emitVirtualCall(owner, name, desc);
              break;
            case PUTFIELD:
              emitVirtualCallCast(owner, name, desc);
              break;
            default:
              // Only the four field opcodes are expected here; any other value throws
              // IllegalArgumentException.
              throw new IllegalArgumentException("unexpected opcode: " + opcode);
          }
          return;
        }
        // Static fields and JVMs with a magic accessor pass true as the third argument of the
        // accessibility check.
        if (classHelper.isAccessible(member.modifiers, member.owner, isStatic || JvmCapabilities.isMagicAccessorAvailable())) {
          if (log.isTraceEnabled()) log.traceCrypt(opcodeName(opcode)+" "+ownerClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClassName+"."+name+desc+" (original accessible)");
          super.visitFieldInsn(opcode, ownerClassName, name, desc);
          return;
        }
        else if (opcode == GETFIELD) {
          String getter = RebelNames.makeJrGetName(name, desc, internalName);
          // A field desc "I" gives getter "()I"; it is invoked virtually on the visited class,
          // consuming the object reference already on the stack.
          String getterDesc = "()" + desc;
          if (log.isTraceEnabled()) log.traceCrypt(opcodeName(opcode)+" "+ownerClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+getter+getterDesc+" (original instance protected)");
          super.visitMethodInsn(INVOKEVIRTUAL, internalName, getter, getterDesc, false);
          return;
        }
        else {
          String setter = RebelNames.makeJrSetName(name, desc, internalName);
          // A field desc "I" gives setter "(I)V"; the object reference and value already on the
          // stack become the receiver and argument.
          String setterDesc = "(" + desc + ")V";
          if (log.isTraceEnabled()) log.traceCrypt(opcodeName(opcode)+" "+ownerClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+internalName+"."+setter+setterDesc+" (original instance protected)");
          super.visitMethodInsn(INVOKEVIRTUAL, internalName, setter, setterDesc, false);
          return;
        }
      }
      catch (ClassResolutionException ct) {
        if (log.isTraceEnabled()) log.traceCrypt(opcodeName(opcode)+" "+ownerClassName+"."+name+desc+" from "+internalName+"."+fieldName+fieldDescriptor+" -> "+ownerClassName+"."+name+desc+" (missing dependency)");
        // An unloadable owner keeps the original field instruction.
        super.visitFieldInsn(opcode, ownerClassName, name, desc);
        return;
      }
    } finally {
      // The timer is stopped here whichever branch returned.
      if(stopWatch != null)
        stopWatch.stop();
    }
  }

}
