/*
 * Emits, into a method, a guard that loads a record through EmitHelper and may forward the call
 * somewhere other than the method's own code. emitBody chooses the guard. When direct is set it
 * writes a no-op push and pop. Otherwise it calls the static emitInvokeWrapper, which builds the
 * guarded dispatch and returns the stack depth it needs. That depth is kept in stackSize and used
 * by visitMaxs, so emitBody has to run before visitMaxs for the declared maximum to cover the
 * guard. emitInvokeWrapper is public and static, so other code can emit the same guard into its
 * own visitor.
 */
package com.talnolio.javarebel;

public class CallSiteAdapter extends RewritingAdapter {

  private final int access;

  private final String name;

  private final String descriptor;

  /**
   * Starts at 2 and is replaced by the value emitInvokeWrapper returns; visitMaxs uses it as a
   * floor for the declared stack.
   */
  private int stackSize = 2;

  protected final ClassContext context;

  private int extraStack = 0;
  
  private final boolean direct;

  public CallSiteAdapter(final MethodVisitor mv, final int access, final String name, final String descriptor,
      final ClassContext context) {
    super(mv, context);
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.context = context;
    // direct holds only when debugging is enabled, the class is excluded and not patched, and it
    // is not the default owner class; it is fixed at construction.
    this.direct = Debug.isEnabled() && context.isExcluded() && !context.isPatched() && !context.getClassName().equals(
            ConstantHolder.DEFAULT_OWNER);
  }

  @Override
  protected void emitBody() {
    if (direct) {
      // In direct mode the body pushes zero and pops it at once, so the stack is unchanged and no
      // dispatch is emitted.
      visitIntInsn(Opcodes.SIPUSH, 0);
      visitInsn(Opcodes.POP);
      return;
    }

    // non-static public methods of instrumented classes are called through INVOKEINTERFACE
    boolean interfaceStatic = context.isInstrumented() && !AccessFlags.isStatic(access) && AccessFlags.isPublic(access);
    // The wrapper receives the current stackSize and returns the larger of it and its own need, so
    // assigning the result keeps the running maximum.
    stackSize = emitInvokeWrapper(mv, context.getClassName(), access, name, descriptor, stackSize, interfaceStatic);
  }

  @Override
  public void visitMaxs(final int maxStack, final int maxLocals) {
    // Taking the larger of the visitor's maximum and the wrapper's requirement keeps the declared
    // stack large enough for the inserted code.
    super.visitMaxs(Math.max(maxStack, stackSize) + extraStack, maxLocals);
  }

  /**
   * Emits the invocation check and returns the maximum stack size it needs.
   */
  public static int emitInvokeWrapper(
    final MethodVisitor mv,
    final String owner,
    int access,
    String name,
    String descriptor,
    int stackSize,
    final boolean interfaceStatic) {

    final Label invoke = new Label();
    final Label end = new Label();

    // When the owner is the default owner, or interface dispatch is used, the record is checked
    // against the wrapper type and cast before use; otherwise it is used without that check.
    final boolean systemClass = owner.equals(ConstantHolder.DEFAULT_OWNER);
    final TypeDescriptor returnType = TypeDescriptor.getType(descriptor);
    final TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(descriptor);

    ReceiverHelper.pushReceiver(mv);

    if (systemClass || interfaceStatic) {
      EmitHelper.emitRecordLoad(mv);
      mv.visitTypeInsn(Opcodes.INSTANCEOF, ConstantHolder.WRAPPER_TYPE);
      mv.visitJumpInsn(Opcodes.IFEQ, invoke);
    }

    EmitHelper.emitRecordLoad(mv);

    if (systemClass || interfaceStatic) {
      mv.visitTypeInsn(Opcodes.CHECKCAST, ConstantHolder.WRAPPER_TYPE);
    }

    ReloadHelper.emitReloadMarker(mv);
    // A nonzero reload marker skips the rest of the wrapper and jumps to invoke, where the code
    // after the wrapper runs.
    mv.visitJumpInsn(Opcodes.IFNE, invoke);

    int argsStack;
    // Tracing applies only when debug call tracing is on and the owner is outside java/lang/;
    // every other case dispatches directly to the owner instance.
    if (!owner.startsWith("java/lang/") && Debug.isTraceCalls()) {
      // traced call
      ReceiverHelper.pushReceiver(mv);
      
      mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
      mv.visitLdcInsn(name);
      mv.visitLdcInsn(descriptor);

      EmitHelper.emitRecordLoad(mv);
      if (interfaceStatic) {
        mv.visitTypeInsn(Opcodes.CHECKCAST, ConstantHolder.WRAPPER_TYPE);
      }
      // Five covers the receiver, the three constants and the record pushed above; the argument
      // sizes are added next.
      argsStack = 5;

      argsStack += TypeHelper.emitArgsSize(mv, argTypes, false);

      ReceiverHelper.popReceiver(mv);
      ModuleHelper.emitTraceCall(mv);

      ReceiverHelper.pushReceiver(mv);
      mv.visitInsn(Opcodes.DUP);
      GuardHelper.emitGuard(mv);
      // A null trace result jumps to end; any other result is cast to the return type and returned
      // at once.
      EmitHelper.emitJumpIfNull(mv, end);
      EmitHelper.emitCheckcast(mv, returnType);
      // getReturnOpcode derives the return instruction for the method's return type, starting from
      // IRETURN.
      mv.visitInsn(returnType.getReturnOpcode(Opcodes.IRETURN));

    } else {
      EmitHelper.emitRecordLoad(mv);
      NullGuardHelper.emitNullGuard(mv);

      mv.visitInsn(Opcodes.DUP);
      EmitHelper.emitRecordLoad(mv);
      // If the loaded value is the same reference as the record, the call is not forwarded and
      // control goes to end.
      mv.visitJumpInsn(Opcodes.IF_ACMPEQ, end);

      TypeHelper.emitPushOwner(mv, owner);
      mv.visitInsn(Opcodes.DUP);

      mv.visitTypeInsn(Opcodes.INSTANCEOF, owner);
      // A value that is not an instance of the owner also goes to end, so the CHECKCAST below
      // cannot fail.
      mv.visitJumpInsn(Opcodes.IFEQ, end);

      // call the method directly on the owner instance
      mv.visitTypeInsn(Opcodes.CHECKCAST, owner);
      argsStack = TypeHelper.emitArgsSize(mv, argTypes, false);

      ReceiverHelper.popReceiver(mv);

      if (interfaceStatic) {
        // Interface dispatch uses INVOKEINTERFACE with the interface flag set; all other owners
        // use INVOKEVIRTUAL.
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, owner, name, descriptor, true);
      } else {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, descriptor, false);
      }
      mv.visitInsn(returnType.getReturnOpcode(Opcodes.IRETURN));
    }

    mv.visitLabel(end);
    Object[] currentFrame = FrameHelper.buildFrameTypesFromAccess(owner, access, descriptor);
    // The frame at end repeats the method's entry locals plus one stack value typed as the default
    // owner; the POP that follows drops it before invoke.
    mv.visitFrame(Opcodes.F_NEW, currentFrame.length, currentFrame, 1, new Object[] { ConstantHolder.DEFAULT_OWNER });
    mv.visitInsn(Opcodes.POP);

    mv.visitLabel(invoke);
    // invoke is reached with the method's entry frame and an empty stack.
    FrameHelper.emitFrame(mv, owner, access, descriptor);

    // Example: on the traced path, if emitArgsSize returns 2, argsStack is 7 and the method
    // returns max(stackSize, 9).
    return Math.max(stackSize, argsStack + 2);
  }

}
