/*
 * Adds a reload check at the start of a method so that calls reach the current version of an
 * object. onMethodStart either emits a stack-neutral push and pop when the static check applies,
 * or calls emitReloadCheck. That method tests whether this is current and, if not, forwards the
 * call reflectively or to the current instance, falling through to the original body when
 * forwarding does not apply. The stack room the check needs is kept in minStack and applied in
 * visitMaxs.
 */
package com.talnolio.javarebel;

public class ReloadCheckAdapter extends HookingMethodVisitor {

  private final int access;
  private final String methodName;
  private final String descriptor;
  /**
   * Minimum max-stack value; emitReloadCheck raises it, and visitMaxs combines it with the
   * method's own value.
   */
  private int minStack = 2;
  protected final ExtendedClassVisitor context;
  private int maxStackCondition = 0;
  private final boolean useStaticCheck;

  public ReloadCheckAdapter(MethodVisitor methodVisitor, int access, String methodName, String descriptor, ExtendedClassVisitor context) {
    super(methodVisitor, context);
    this.access = access;
    this.methodName = methodName;
    this.descriptor = descriptor;
    this.context = context;
    // The static check is used only when class redefinition is enabled, before reload, and for
    // non-abstract classes other than the holder's object class.
    this.useStaticCheck = RebelFlags.isRedefineClass() && context.isBeforeReload() && !context.isAbstract() && !context.getClassName().equals(ClassSetHolder.OBJECT_NAME);
  }


  @Override
  protected void onMethodStart() {

    if (useStaticCheck) {
      visitIntInsn(Opcodes.SIPUSH, 0);
      visitInsn(Opcodes.POP);
      return;
    }

    // Interface handling applies only to public instance methods of interface types.
    boolean iface = context.isInterfaceType() && !AccessFlags.isStatic(access) && AccessFlags.isPublic(access);
    minStack = emitReloadCheck(mv, context.getClassName(), access, methodName, descriptor, minStack, iface);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(Math.max(maxStack, minStack) + maxStackCondition, maxLocals);
  }

  public static int emitReloadCheck(MethodVisitor methodVisitor, String ownerName, int access, String methodName, String methodDesc, int minStack, boolean iface) {
    Label redefinedLabel = new Label();
    Label originalLabel = new Label();
    // For the object class or an interface method, this is first tested against the versioned base
    // type, and instances outside that type run the original body.
    boolean isSet = ownerName.equals(ClassSetHolder.OBJECT_NAME);
    TypeDescriptor rt = TypeDescriptor.getReturnType(methodDesc);
    TypeDescriptor args[] = TypeDescriptor.getArgumentTypes(methodDesc);

    ClassReadUtil.readPlain(methodVisitor);

    if (isSet || iface) {
      BytecodeEmitHelper.emitLoadThis(methodVisitor);
      methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, ClassSetHolder.VERSIONED_BASE_NAME);
      methodVisitor.visitJumpInsn(Opcodes.IFEQ, redefinedLabel);
    }

    BytecodeEmitHelper.emitLoadThis(methodVisitor);
    if (isSet || iface) {
      methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
    }
    JrHookRefs.emitIsCurrent(methodVisitor);
    methodVisitor.visitJumpInsn(Opcodes.IFNE, redefinedLabel);

    int roomUsed;
    // Reflective forwarding is used for owners outside java/lang when the system flag is set.
    if (!ownerName.startsWith("java/lang/") && RebelFlags.isSystemForwardingReflect()) {
      // forward the call reflectively with the arguments boxed into an array
      ClassReadUtil.readPlain(methodVisitor);
      methodVisitor.visitLdcInsn(TypeDescriptor.getObjectType(ownerName));
      methodVisitor.visitLdcInsn(methodName);
      methodVisitor.visitLdcInsn(methodDesc);
      BytecodeEmitHelper.emitLoadThis(methodVisitor);
      if (iface)
        methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
      roomUsed = 5;
      BytecodeHelper.boxArgumentsToObjectArray(methodVisitor, args, false);
      ClassReadUtil.readNoDebug(methodVisitor);
      ForwardFacadeCalls.emitInvokeWithParams(methodVisitor);
      ClassReadUtil.readPlain(methodVisitor);
      methodVisitor.visitInsn(Opcodes.DUP);
      MethodAccessorForwarding.emitIsNoForwarding(methodVisitor);
      // A no-forwarding result jumps to originalLabel with the result still on the stack; any
      // other result is converted to the return type and returned.
      BytecodeEmitHelper.emitIfNotZeroJump(methodVisitor, originalLabel);
      BytecodeEmitHelper.emitReturnType(methodVisitor, rt);
    } else {
      // call the method directly on the current instance when it differs from this
      BytecodeEmitHelper.emitLoadThis(methodVisitor);
      OriginForwarding.emitGetCurrentInstance(methodVisitor);
      methodVisitor.visitInsn(Opcodes.DUP);
      BytecodeEmitHelper.emitLoadThis(methodVisitor);
      // When the current instance is this, or is not an instance of the owner, control goes to
      // originalLabel with one value left on the stack.
      methodVisitor.visitJumpInsn(Opcodes.IF_ACMPEQ, originalLabel);
      BytecodeHelper.pushDebugName(methodVisitor, ownerName);
      methodVisitor.visitInsn(Opcodes.DUP);
      methodVisitor.visitTypeInsn(Opcodes.INSTANCEOF, ownerName);
      methodVisitor.visitJumpInsn(Opcodes.IFEQ, originalLabel);
      methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, ownerName);
      roomUsed = BytecodeHelper.loadArgumentsAndReturnNext(methodVisitor, args, false);
      ClassReadUtil.readNoDebug(methodVisitor);
      if (iface) {
        methodVisitor.visitMethodInsn(Opcodes.INVOKEINTERFACE, ownerName, methodName, methodDesc, true);
      } else {
        methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ownerName, methodName, methodDesc, false);
      }
      methodVisitor.visitInsn(rt.getOpcode(Opcodes.IRETURN));
    }

    // Both labels lead into the original body. The frame at originalLabel holds the arguments plus
    // one object on the stack, which POP drops so that redefinedLabel's frame has an empty stack.
    methodVisitor.visitLabel(originalLabel);
    Object[] args2 = FrameArgs.buildArgsFromAccess(ownerName, access, methodDesc);
    methodVisitor.visitFrame(-1, args2.length, args2, 1, new Object[] {ClassSetHolder.OBJECT_NAME});
    methodVisitor.visitInsn(Opcodes.POP);
    methodVisitor.visitLabel(redefinedLabel);
    FrameArgs.emitArgsFromAccess(methodVisitor, ownerName, access, methodDesc);
    // The stack needed is the room used by the arguments plus two, for example 5 + 2 = 7 on the
    // reflective path.
    return Math.max(minStack, roomUsed + 2);
  }
}
