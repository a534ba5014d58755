/*
 * Adds a forwarding path to a lambda class's instance method. At the start of the code it reads
 * the _jr$isRel flag from the class's Class object and, when it is set, jumps to a block appended
 * at maxs time. That block boxes the arguments, forwards the call through LambdaHelper, and
 * returns the result. If the result is the no-forwarding marker, it drops the value and jumps back
 * to run the original body. Object returns narrower than Object pass through CastForwarding and a
 * CHECKCAST on both paths.
 */
package com.talnolio.javarebel;

class ReturnTypeCastAdapter extends FilteringMethodVisitor {

  /**
   * exitLabel marks the appended forwarding block; endLabel marks where the original body starts,
   * so the fallback can jump back to it.
   */
  final Label exitLabel = new Label();
  final Label endLabel = new Label();
  final String descriptor;
  final LambdaSupportClassVisitor outer;

  ReturnTypeCastAdapter(LambdaSupportClassVisitor outer, MethodVisitor mv, AbstractClassInfo current, String desc) {
    super(mv, current);
    this.outer = outer;
    this.descriptor = desc;
  }

  @Override
  protected void onCodeVisited() {
    // jump to the forwarding code when _jr$isRel is set on the class
    this.mv.visitLdcInsn(TypeDescriptor.getObjectType(outer.className));
    this.mv.visitFieldInsn(Opcodes.GETFIELD, KnownNames.CLASS_INTERNAL, "_jr$isRel", "Z");
    this.mv.visitJumpInsn(Opcodes.IFNE, exitLabel);
    this.mv.visitLabel(endLabel);
  }

  @Override
  protected void onExitOpcode(int opc) {
    TypeDescriptor returnType = TypeDescriptor.getReturnType(descriptor);
    // For a String return, the class constant is pushed, converted, and cast to java/lang/String;
    // an Object return is left as is.
    if (opc == Opcodes.ARETURN && !returnType.getInternalName().equals(KnownNames.OBJECT_INTERNAL)) {
      this.mv.visitLdcInsn(returnType);
      CastForwarding.emitConvertForCast(this.mv);
      this.mv.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
    }
    super.onExitOpcode(opc);
  }

  @Override
  protected void onMaxsVisited() {
    Label returnLabel = new Label();

    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(descriptor);
    TypeDescriptor returnType = TypeDescriptor.getReturnType(descriptor);
    this.mv.visitLabel(exitLabel);
    this.mv.visitVarInsn(Opcodes.ALOAD, 0);
    ReflectionCallRewriter.boxArgumentsToArray(this.mv, args, false);
    LambdaHelper.emitForward(mv);
    // The copy lets the result survive the no-forwarding test, which consumes one value; on
    // fallback, the POP below drops the copy.
    this.mv.visitInsn(Opcodes.DUP);
    MethodAccessorForwarding.emitIsNoForwarding(this.mv);
    BytecodeEmitHelper.emitIfNotZeroJump(this.mv, returnLabel);

    if (returnType.getOpcode(Opcodes.IRETURN) == Opcodes.ARETURN && !returnType.getInternalName().equals(KnownNames.OBJECT_INTERNAL)) {
      this.mv.visitLdcInsn(returnType);
      CastForwarding.emitConvertForCast(this.mv);
    }
    BytecodeEmitter.emitReturnOfType(this.mv, returnType);

    this.mv.visitLabel(returnLabel);

    this.mv.visitInsn(Opcodes.POP);
    this.mv.visitJumpInsn(Opcodes.GOTO, endLabel);
  }

}
