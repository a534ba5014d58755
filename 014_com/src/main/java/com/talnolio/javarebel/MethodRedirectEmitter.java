/*
 * Emits the bytecode that routes a method or constructor to its reloaded version. emitReloadCheck
 * goes at the start of a body and jumps to a label when isCurrent fails for an instance or
 * _jr$isRel is set for a static method; emitUpdateMethod places that label and emits the
 * reflective call through the class's mta value, whose result is returned or, on the fallback
 * path, discarded before jumping back to the original body. Guards read the boolean _jr$isRel
 * field on the owner's class constant, and emitConstructorRedirect calls the super constructor
 * with a null argument and then invokes the new constructor version.
 */
package com.talnolio.javarebel;

public class MethodRedirectEmitter {

  public static void emitReloadCheck(MethodVisitor mv, MethodKind kind, String owner, String desc, Label elseTarget, Label endTarget) {
    BytecodeRewriter.emitMarkerA(mv);

    switch (kind) {
      case DEFAULTINSTANCEMETHOD:
        BytecodeEmitter.castThis(mv, ClassNameConstants.rebelTypeName);
        ReloadHookEmitter.invokeIsCurrent(mv);
        mv.visitJumpInsn(153, elseTarget); // IFEQ
        break;
      case INSTANCEMETHOD:
        BytecodeEmitter.pushThis(mv);
        ReloadHookEmitter.invokeIsCurrent(mv);
        mv.visitJumpInsn(153, elseTarget); // IFEQ
        break;
      case STATICMETHOD:
        mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
        mv.visitFieldInsn(180, ClassNameConstants.className, "_jr$isRel", "Z"); // GETFIELD
        // Static methods jump when the class's _jr$isRel flag is non-zero, so the reloaded version
        // serves the call.
        mv.visitJumpInsn(154, elseTarget); // IFNE
        break;
    }

    // endTarget marks where the original body resumes; the redirect path jumps back here.
    mv.visitLabel(endTarget);
    BootstrapArgs.emitArgs(mv, owner, kind == MethodKind.STATICMETHOD, desc);
  }

  public static void emitUpdateMethod(MethodVisitor mv, MethodKind kind, String owner, String name, String desc, int methodId, Label startLabel, Label endLabel) {
    mv.visitLabel(startLabel);
    BootstrapArgs.emitArgs(mv, owner, kind == MethodKind.STATICMETHOD, desc);

    BytecodeRewriter.emitMarkerA(mv);
    emitReflectiveCall(mv, kind, owner, name, desc, methodId, endLabel);
  }

  private static void emitReflectiveCall(MethodVisitor mv, MethodKind kind, String owner, String name, String desc,
                                         int methodId, Label endLabel) {
    TypeDescriptor retType = TypeDescriptor.getReturnType(desc);
    TypeDescriptor[] parms = TypeDescriptor.getArgumentTypes(desc);

    PerfTimer timer = PerfTimer.createStopWatch("updMethod#reflect");

    try {
      Label jmpTarget = new Label();

      // Default interface methods skip the direct-call guard and always go through the reflective
      // call.
      if (kind != MethodKind.DEFAULTINSTANCEMETHOD) {
        emitRedirectGuard(mv, kind, owner, name, desc, jmpTarget);
      }

      MtaFieldEmitter.getMta(mv, owner);

      BytecodeRewriter.pushInt(mv, methodId);

      switch (kind) {
        case DEFAULTINSTANCEMETHOD:
          BytecodeEmitter.castThis(mv, ClassNameConstants.rebelTypeName);
          break;
        case INSTANCEMETHOD:
          BytecodeEmitter.pushThis(mv);
          break;
        case STATICMETHOD:
          mv.visitInsn(1); // ACONST_NULL
          break;
      }

      if (parms.length == 0) {
        BytecodeEmitter.pushString(mv, name);
        BytecodeRewriter.pushClassConstant(mv, retType);
        BytecodeRewriter.emitMarkerC(mv);
        InvocationHooks.emitInvokeWithNoParams(mv);
      } else if (parms.length == 1) {
        // The single argument sits in slot 0 for static methods and slot 1 otherwise, since slot 0
        // holds this.
        BytecodeRewriter.loadArgument(mv, parms[0], (kind == MethodKind.STATICMETHOD) ? 0 : 1);
        BytecodeEmitter.pushString(mv, name);
        BytecodeRewriter.pushClassConstant(mv, parms[0]);
        BytecodeRewriter.pushClassConstant(mv, retType);
        BytecodeRewriter.emitMarkerC(mv);
        InvocationHooks.emitInvokeWithOneParam(mv);
      } else {
        // Two or more arguments are boxed into one array and passed with an array of their class
        // constants, e.g. (ILjava/lang/String;)V yields two boxed values and two classes.
        BytecodeRewriter.boxArguments(mv, parms, kind == MethodKind.STATICMETHOD);
        BytecodeEmitter.pushString(mv, name);
        BytecodeRewriter.pushClassArray(mv, parms);
        BytecodeRewriter.pushClassConstant(mv, retType);
        BytecodeRewriter.emitMarkerC(mv);
        InvocationHooks.emitInvokeWithParams2(mv);
      }

      BytecodeRewriter.emitMarkerA(mv);

      mv.visitInsn(89); // DUP
      InvocationHooks.emitIsNoForwarding(mv);

      BytecodeEmitter.emitGoto(mv, jmpTarget);

      BytecodeEmitter.emitReturnOfType(mv, retType);

      mv.visitLabel(jmpTarget);

      // Every path reaching jmpTarget carries one Object on the stack; the full frame declares the
      // locals from bootstrapArgs and that Object as the stack, POP drops it and the original body
      // resumes at endLabel.
      Object[] stack = BootstrapArgs.bootstrapArgs(owner, kind == MethodKind.STATICMETHOD, desc);
      Object[] local = new Object[] { "java/lang/Object" };

      mv.visitFrame(-1, stack.length, stack, local.length, local); // F_NEW

      mv.visitInsn(87); // POP

      mv.visitJumpInsn(167, endLabel); // GOTO
    } finally {
      // The timer is stopped even when emission throws.
      if (timer != null) timer.stop();
    }
  }

  private static void emitRedirectGuard(MethodVisitor mv, MethodKind kind, String owner, String name, String desc, Label elseTarget) {
    if (kind == MethodKind.DEFAULTINSTANCEMETHOD) return;

    Label callOriginalTarget = new Label();
    mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
    mv.visitFieldInsn(180, ClassNameConstants.className, "_jr$isRel", "Z"); // GETFIELD
    // When the class has been reloaded the guard is skipped and the reflective call follows.
    mv.visitJumpInsn(154, callOriginalTarget); // IFNE

    // An instance method asks for the current version of this; if that is not an instance of
    // owner, the object stays on the stack and control goes to elseTarget, otherwise it is cast
    // and receives a direct call.
    if (kind == MethodKind.INSTANCEMETHOD) {
      mv.visitVarInsn(25, 0); // ALOAD 0
      CurrentClassHooks.emitGetCurrentVersion(mv);
      mv.visitInsn(89); // DUP
      mv.visitTypeInsn(193, owner); // INSTANCEOF
      mv.visitJumpInsn(153, elseTarget); // IFEQ

      BytecodeRewriter.emitClassNameCheck(mv, owner);

      mv.visitTypeInsn(192, owner); // CHECKCAST
    }

    BytecodeRewriter.loadArguments(mv, TypeDescriptor.getArgumentTypes(desc), kind == MethodKind.STATICMETHOD);

    BytecodeRewriter.emitMarkerB(mv);
    mv.visitMethodInsn((kind == MethodKind.STATICMETHOD) ? 184 : 182, owner, name, desc, false); // INVOKESTATIC : INVOKEVIRTUAL
    // Returns the direct call's result with the return opcode matched to the method's return type.
    mv.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(172)); // IRETURN

    mv.visitLabel(callOriginalTarget);
    BootstrapArgs.emitArgs(mv, owner, kind == MethodKind.STATICMETHOD, desc);
  }

  public static void emitClassReloadCheck(MethodVisitor mv, String owner, Label rebootTarget) {
    BytecodeRewriter.emitMarkerA(mv);

    mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
    mv.visitFieldInsn(180, ClassNameConstants.className, "_jr$isRel", "Z"); // GETFIELD
    mv.visitJumpInsn(154, rebootTarget); // IFNE
  }

  public static void emitConstructorRedirect(MethodVisitor mv, String desc, String owner, String superType, ChangeListener2 method, Label jmpTarget) {
    BytecodeRewriter.emitMarkerA(mv);
    mv.visitLabel(jmpTarget);

    Object[] stack = BootstrapArgs.bootstrapArgs(owner, false, desc);
    // Slot 0 is still uninitialized this here because the super constructor has not run yet, so
    // the frame must say so.
    stack[0] = Opcodes.UNINITIALIZED_THIS;

    mv.visitFrame(-1, stack.length, stack, 0, EmptyArrays.EMPTY_OBJECTS); // F_NEW

    mv.visitVarInsn(25, 0); // ALOAD 0
    mv.visitInsn(1); // ACONST_NULL
    // The super constructor is called with a single null of the agent type before the reloaded
    // constructor is invoked through mta.
    mv.visitMethodInsn(183, superType, "<init>", "(" + ClassNameConstants.rebelTypeDescriptor + ")V", false); // INVOKESPECIAL

    MtaFieldEmitter.getMta(mv, owner);

    BytecodeRewriter.pushInt(mv, method.index);

    BytecodeEmitter.pushThis(mv);

    TypeDescriptor[] parms = TypeDescriptor.getArgumentTypes(desc);

    if (parms.length == 0) {
      BytecodeRewriter.emitMarkerC(mv);
      InvocationHooks.emitInvokeNewConstructorNoParams(mv);
    } else if (parms.length == 1) {
      BytecodeRewriter.loadArgument(mv, parms[0], 1);
      BytecodeRewriter.pushClassConstant(mv, parms[0]);
      BytecodeRewriter.emitMarkerC(mv);
      InvocationHooks.emitInvokeNewConstructorOneParam(mv);
    } else {
      BytecodeRewriter.boxArguments(mv, parms, false);
      BytecodeRewriter.pushClassArray(mv, parms);
      BytecodeRewriter.emitMarkerC(mv);
      InvocationHooks.emitInvokeNewConstructor(mv);
    }

    mv.visitInsn(177); // RETURN
  }
}
