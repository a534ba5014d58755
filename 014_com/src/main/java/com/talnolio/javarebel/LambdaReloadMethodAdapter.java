package com.talnolio.javarebel;

class LambdaReloadMethodAdapter extends ExitAwareMethodAdapter {
  final LambdaClassVisitor classVisitor;
  final String descriptor;
  final Label startLabel = new Label();
  final Label endLabel = new Label();
  
  
  LambdaReloadMethodAdapter(LambdaClassVisitor classVisitor, MethodVisitor mv, String desc) {
    super(mv);
    this.classVisitor = classVisitor;
    this.descriptor = desc;
  }

  @Override
  protected void onCodeStart() {
    // jump to the forwarding block when the class has been reloaded
    mv.visitLdcInsn(TypeDescriptor.getObjectType(classVisitor.className));
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassNameConstants.className, "_jr$isRel", "Z");
    mv.visitJumpInsn(Opcodes.IFNE, startLabel);
    mv.visitLabel(endLabel);
  }

  @Override
  protected void onExitInsn(int opcode) {
    // Object results pass through the cast conversion hook and are re-cast before every object
    // return.
    if (opcode == Opcodes.ARETURN) {
      mv.visitLdcInsn(TypeDescriptor.getType(descriptor));  // Class
      CastHooks.emitConvertForCast(mv);
      mv.visitTypeInsn(Opcodes.CHECKCAST, TypeDescriptor.getType(descriptor).getInternalName());
    }
    
    super.onExitInsn(opcode);
  }
  
  @Override 
  protected void onBeforeMaxs() {
    // forwarding block
    Label forwardLabel = new Label();
    mv.visitLabel(startLabel);
    // forward the call with the boxed arguments
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    BytecodeRewriter.boxArguments(mv, TypeDescriptor.getArgumentTypes(descriptor), false);
    StaticHookCalls.emitForward(mv);
       
    // fall back to the original code when nothing was forwarded
    mv.visitInsn(Opcodes.DUP);
    InvocationHooks.emitIsNoForwarding(mv);
    // The duplicate is kept for the fallback path, where it is popped before jumping back to the
    // original body.
    BytecodeEmitter.emitGoto(mv, forwardLabel);
    
    // return (ReturnType)
    if (TypeDescriptor.getType(descriptor).getOpcode(Opcodes.IRETURN) == Opcodes.ARETURN) {
      mv.visitLdcInsn(TypeDescriptor.getType(descriptor));
      CastHooks.emitConvertForCast(mv);
    }
    
    // Forwarded results return here, so the original body never runs after a forward.
    BytecodeEmitter.emitReturnOfType(mv, TypeDescriptor.getType(descriptor));
    
    mv.visitLabel(forwardLabel);
    mv.visitInsn(Opcodes.POP);
    
    // return to the normal code path
    mv.visitJumpInsn(Opcodes.GOTO, endLabel);
  }
}
