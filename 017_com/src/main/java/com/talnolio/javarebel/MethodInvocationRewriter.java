/*
 * Rewrites the bytecode of java.lang.reflect.Method as it is visited. In front of selected methods
 * it puts a guarded branch that hands the call to static helpers on ys or yC; when a guard fails,
 * control falls through to the untouched original body. rewriteCode emits these prologues at
 * method entry, rewriteInsn splices a call in front of each reference return so the helper sees
 * the original result, and rewriteMethodCall adjusts the argument to getCallerClass inside invoke.
 * For names in wrappedMethodNames, rewriteCode, rewriteInsn and finishMethodRewrite together put
 * MonitorLock.enter at entry and MonitorLock.exit on every reference return and on any thrown
 * exception. Helper classes are loaded and cached lazily through classForName.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * Instruments the methods of java.lang.reflect.Method.
 */
public class MethodInvocationRewriter extends MethodAdapter implements Opcodes {

  /**
   * Name and descriptor of the method being rewritten. Every branch below matches on them: most
   * match on both, but the annotation and exception-type branches match on the name alone.
   */
  private String methodName;
  private String methodDesc;
  private boolean hasModifiersField;
  /**
   * Bounds of the catch-all region for wrapped methods. The start is placed just after
   * MonitorLock.enter in rewriteCode. The end is placed in finishMethodRewrite and also serves as
   * the handler entry.
   */
  private Label enterExitStart = new Label();
  private Label enterExitEnd = new Label();
  
  /**
   * Names whose bodies are bracketed by MonitorLock.enter/exit. Matching is by name only, so every
   * overload with one of these names is wrapped.
   */
  private static final Set wrappedMethodNames = new HashSet();
  /**
   * Lazily filled class caches: each is set by classForName the first time an owner name needs it
   * and reused after that.
   */
  static Class ysClass;
  static Class methodClass;
  static Class yCClass;
  static Class opClass;
  static Class xOClass;

  static {
    wrappedMethodNames.add("getGenericExceptionTypes");
    wrappedMethodNames.add("getGenericReturnType");
    wrappedMethodNames.add("getDefaultValue");
    wrappedMethodNames.add("getGenericInfo");
  }

  /**
   * hasModifiersField needs both an int field named modifiers on the target and
   * FeatureFlags.isFastModifiers(); if either is missing, getModifiers goes through
   * ys.getModifiers instead.
   */
  public MethodInvocationRewriter(MethodVisitor mv, String methodName,
                                  String methodDesc,
                                  ClassMetadata metadata) {
    super(mv);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    // enabled when the class has a modifiers field
    this.hasModifiersField = metadata.findField("modifiers", "I") != null &&
      FeatureFlags.isFastModifiers();
  }

  /**
   * super.rewriteCode runs first, then at most one prologue is emitted, chosen by the first
   * matching branch. Its earlyReturn label is placed right before the original body, so any failed
   * guard falls through to unmodified code.
   */
  public void rewriteCode() {
    super.rewriteCode();
    if (methodName.equals("invoke") && (
        methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;") ||
        methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      // Slots 0 and 1 hold this and the target object. checkAndSetAccessibility is emitted ahead
      // of every guard, so it runs on each invoke, in both overloads, whatever the checks below
      // decide.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "checkAndSetAccessibility", "(Ljava/lang/reflect/Method;Ljava/lang/Object;)V");

      // Each guard jumps to earlyReturn when it fails. earlyReturn is placed after the replacement
      // ARETURN, so reaching the original invoke body means one check rejected the redirect. The
      // order is premain, active, invoke-active, versioned, then skip.
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsInvokeActiveCheck(mv, earlyReturn);

      // unversioned methods keep the normal behavior
      emitVersionCheck(earlyReturn);
      // so do methods for which ys.skipMethodInvoke(this) holds
      emitSkipInvokeCheck(earlyReturn);
      
      // return ys.invoke(this, obj, args);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      // Slot 2 is the args array. In the overload with a trailing int, that int (slot 3) is not
      // passed on to ys.invoke.
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
             "invoke", "(Ljava/lang/reflect/Method;Ljava/lang/Object;" +
             "[Ljava/lang/Object;)Ljava/lang/Object;");      
      // ARETURN hands back ys.invoke's result, so the original body is reached only through
      // earlyReturn.
      mv.visitInsn(176);
      mv.visitLabel(earlyReturn);
    } else if (methodName.equals("getModifiers") && methodDesc.equals("()I")) {
      // Without a usable modifiers field, each call that passes both guards is answered by
      // ys.getModifiers and the field is never touched.
      if (!hasModifiersField) {
        Label earlyReturn = new Label();
        BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
        BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
        // return ys.getModifiers(this);
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getModifiers", "(Ljava/lang/reflect/Method;)I");
        mv.visitInsn(172);
        mv.visitLabel(earlyReturn);
      } else {
        // There are two targets. A failed premain check jumps to earlyReturn0 and runs the
        // original body. A failed active check jumps to earlyReturn1, which skips the refresh but
        // still returns yC.getRealModifiers(this.modifiers).
        Label earlyReturn0 = new Label();
        Label earlyReturn1 = new Label();
        BytecodeHelper2.emitPremainCheck(mv, earlyReturn0);
        BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn1);
        mv.visitVarInsn(25, 0); 
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "modifiers", "I"); 
        // IFEQ skips the refresh when yC.modifersNeedUpdate reports false for the stored value, so
        // getRebelModifiers runs only on values it flags.
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(yCClass == null ? (yCClass = classForName("com.talnolio.javarebel.yC")) : yCClass), "modifersNeedUpdate", "(I)Z"); 
        mv.visitJumpInsn(153, earlyReturn1); 
        // this.modifiers = yC.getRebelModifiers(this.modifiers, this); 
        mv.visitVarInsn(25, 0);
        // The first this stays below the result as the PUTFIELD target. The second this, the
        // loaded modifiers and this again form the (int, Method) arguments to getRebelModifiers.
        mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "modifiers", "I");
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(yCClass == null ? (yCClass = classForName("com.talnolio.javarebel.yC")) : yCClass), "getRebelModifiers", "(ILjava/lang/reflect/Method;)I"); 
        mv.visitFieldInsn(181, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "modifiers", "I");

        // if (root == null) goto :earlyReturn1
        mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "root", "Ljava/lang/reflect/Method;");
        mv.visitJumpInsn(198, earlyReturn1); 

        // this.root.modifiers = this.modifiers
        mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "root", "Ljava/lang/reflect/Method;");
        mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "modifiers", "I");
        // PUTFIELD writes this.modifiers into root.modifiers, so root holds the same refreshed
        // value as this Method.
        mv.visitFieldInsn(181, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "modifiers", "I");

        // Every path that passes the premain check ends here, refreshed or not. For example, when
        // the active check fails, the stored value goes to getRealModifiers unchanged.
        mv.visitLabel(earlyReturn1);
        // return yC.getRealModifiers(this.modifiers); 
        mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass), "modifiers", "I");
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(yCClass == null ? (yCClass = classForName("com.talnolio.javarebel.yC")) : yCClass), "getRealModifiers", "(I)I"); 
        mv.visitInsn(172);
        // Placed after the IRETURN, so only a failed premain check runs the original getModifiers
        // body.
        mv.visitLabel(earlyReturn0);
      }
    } else if (methodName.equals("isSynthetic") && methodDesc.equals("()Z")) {
      // Same two-guard shape as the other simple redirects: if both guards pass, ys answers; if
      // either fails, the original body runs.
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      // return ys.isSynthetic(this);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "isSynthetic", "(Ljava/lang/reflect/Method;)Z");
      mv.visitInsn(172);
      mv.visitLabel(earlyReturn);
    } else if (methodName.equals("getAnnotation")) {
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      // return ys.getAnnotation(this, annotationClass);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getAnnotation", "(Ljava/lang/reflect/Method;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(earlyReturn);
    } else if (methodName.equals("getDeclaredAnnotations")) {
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      // return ys.getDeclaredAnnotations(this);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getDeclaredAnnotations", "(Ljava/lang/reflect/Method;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(earlyReturn);
    } else if (methodName.equals("getParameterAnnotations")) {
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      // return ys.getParameterAnnotations(this);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getParameterAnnotations", "(Ljava/lang/reflect/Method;)[[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
      mv.visitLabel(earlyReturn);
    } else if (methodName.equals("getExceptionTypes")) {
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      // return ys.getExceptionTypes(this);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getExceptionTypes", "(Ljava/lang/reflect/Method;)[Ljava/lang/Class;");
      mv.visitInsn(176);
      mv.visitLabel(earlyReturn);
    } else if (wrappedMethodNames.contains(methodName)) {
      // op.enter();
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(opClass == null ? (opClass = classForName("com.talnolio.javarebel.MonitorLock")) : opClass),
              "enter", "()V");
      mv.visitLabel(enterExitStart);
    }
  }

  /**
   * For an ARETURN in certain getters, the original return value is still on the stack. The
   * emitted call takes that value plus this, and its result is what gets returned. When a guard
   * jumps to earlyReturn, the original value stays on the stack and is returned as is.
   */
  public void rewriteInsn(int opcode) {
    if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
      // return ys.getDeclaringClass(_Class_, this);
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      // The original Class is already on the stack, so loading this completes the (Class, Method)
      // argument pair.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Method;)Ljava/lang/Class;");
      mv.visitLabel(earlyReturn);
    } else if (opcode == 176 && methodName.equals("getName") && methodDesc.equals("()Ljava/lang/String;")) {
      // return ys.getName(_String_, this);
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getName", "(Ljava/lang/String;Ljava/lang/reflect/Method;)Ljava/lang/String;");
      mv.visitLabel(earlyReturn);
    } else if (opcode == 176 && methodName.equals("getParameterTypes") && methodDesc.equals("()[Ljava/lang/Class;")) {
      // return ys.getParameterTypes(_Class_, this);
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      // Among these getters only getParameterTypes adds the versioned guard, so an unversioned
      // method returns its original array.
      emitVersionCheck(earlyReturn);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getParameterTypes", "([Ljava/lang/Class;Ljava/lang/reflect/Method;)[Ljava/lang/Class;");
      mv.visitLabel(earlyReturn);
    } else if (opcode == 176 && methodName.equals("getGenericParameterTypes") && methodDesc.equals("()[Ljava/lang/reflect/Type;")) {
      // return ys.getGenericParameterTypes(_Type_, this);
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getGenericParameterTypes", "([Ljava/lang/reflect/Type;Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Type;");
      mv.visitLabel(earlyReturn);
    } else if (opcode == 176 && methodName.equals("getTypeParameters") && methodDesc.equals("()[Ljava/lang/reflect/TypeVariable;")) {
      // return ys.getTypeParameters(_TypeVariable_, this);
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      BytecodeHelper2.emitIsActiveCheck(mv, earlyReturn);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getTypeParameters", "([Ljava/lang/reflect/TypeVariable;Ljava/lang/reflect/Method;)[Ljava/lang/reflect/TypeVariable;");
      mv.visitLabel(earlyReturn);
    } else if (ol.isRebelRuntimeActive() && opcode == 176 && methodName.equals("getGenericSignature") && methodDesc.equals("()Ljava/lang/String;")) {
      // return ys.getGenericSignature(_String_, this);
      Label earlyReturn = new Label();
      BytecodeHelper2.emitPremainCheck(mv, earlyReturn);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
               "getGenericSignature", "(Ljava/lang/String;Ljava/lang/reflect/Method;)Ljava/lang/String;");
      mv.visitLabel(earlyReturn);
    } else if (opcode == 176 && wrappedMethodNames.contains(methodName)) {
      // op.exit();
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(opClass == null ? (opClass = classForName("com.talnolio.javarebel.MonitorLock")) : opClass),
              "exit", "()V");
    } 
    
    // Runs for every opcode after any inserted code, so the original instruction is always kept.
    super.rewriteInsn(opcode);

  }

  /**
   * Acts only on IBM VMs with ol.isHotswapReady, and only inside the two-argument invoke, on a
   * static call to sun.reflect.Reflection.getCallerClass. The emitted GETSTATIC/IFEQ reads
   * xO.REDEFINITION_BREAKS_GET_CALLER at run time. When it is true, ICONST_1 and IADD raise the
   * int already on the stack by one, e.g. 2 becomes 3.
   */
  public void rewriteMethodCall(int opcode, String owner, String name, String desc) {
    // adjust the sun.reflect.Reflection.getCallerClass call inside Method.invoke
    if (RebelEnvironment.isIbmVm() && ol.isHotswapReady() &&
        methodName.equals("invoke") && methodDesc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;") &&
        opcode == 184 && name.equals("getCallerClass") &&
        owner.equals("sun/reflect/Reflection")) {
      // add 1 to the int on the stack if redefinition breaks getCallerClass
      Label normalFlow = new Label();
      mv.visitFieldInsn(178, TypeDescriptor.getInternalName(xOClass == null ? (xOClass = classForName("com.talnolio.javarebel.xO")) : xOClass), "REDEFINITION_BREAKS_GET_CALLER", "Z");
      mv.visitJumpInsn(153, normalFlow);
      mv.visitInsn(4);
      mv.visitInsn(96);
      mv.visitLabel(normalFlow);
    }
    // The original call is emitted after the adjustment, so it consumes the modified value.
    super.rewriteMethodCall(opcode, owner, name, desc);
  }

  /**
   * For wrapped names, enterExitEnd becomes the handler entry. The handler calls MonitorLock.exit
   * and then rethrows, with ATHROW, the Throwable the JVM left on the stack.
   */
  public void finishMethodRewrite(int maxStack, int maxLocals) {
    // wrap instrumented code with try/finally
    if (wrappedMethodNames.contains(methodName)) {
      mv.visitLabel(enterExitEnd);

      // op.exit();
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(opClass == null ? (opClass = classForName("com.talnolio.javarebel.MonitorLock")) : opClass),
              "exit", "()V");
      // rethrow Throwable on stack
      mv.visitInsn(191);
      
      // A null type makes this a catch-all from enterExitStart to enterExitEnd. Because the
      // handler begins at enterExitEnd, it lies outside its own range, so its rethrow is not
      // caught again.
      mv.visitTryCatchBlock(enterExitStart, enterExitEnd, enterExitEnd, null);
    }

    super.finishMethodRewrite(maxStack, maxLocals);
  }

  /**
   * IFEQ jumps to earlyReturn when ys.isVersioned(this) returns false.
   */
  private void emitVersionCheck(Label earlyReturn) {
    // goto earlyReturn unless ys.isVersioned(this)
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
             "isVersioned", "(Ljava/lang/reflect/Method;)Z");
    mv.visitJumpInsn(153, earlyReturn);
  }

  /**
   * IFNE jumps when skipMethodInvoke returns true, the opposite sense from emitVersionCheck.
   */
  private void emitSkipInvokeCheck(Label earlyReturn) {
    // goto earlyReturn if (ys.skipMethodInvoke(this))
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ysClass == null ? (ysClass = classForName("com.talnolio.javarebel.ys")) : ysClass),
             "skipMethodInvoke", "(Ljava/lang/reflect/Method;)Z");
    mv.visitJumpInsn(154, earlyReturn);
  }

  /**
   * Loads the class with Class.forName and rethrows ClassNotFoundException as NoClassDefFoundError
   * with the original as cause, so callers building owner names need no checked-exception
   * handling.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
