package com.talnolio.javarebel;

/**
 * Wraps the SAM implementation. The block at start forwards the call and returns, or jumps to
 * normal when forwarding declines. The flag check jumps to start when _jr$isRel is set.
 */
class LambdaRelocationAdapter extends ReturnOpcodeAdapter {

  final Label start = new Label();
  final Label normal = new Label();
  final String originalDesc;
  final boolean retype;
  final String mappedDesc;
  final LambdaClassAdapter adapter;

  LambdaRelocationAdapter(LambdaClassAdapter adapter, MethodVisitor mv, String originalDesc, boolean retype, String mappedDesc) {
    super(mv);
    this.adapter = adapter;
    this.originalDesc = originalDesc;
    this.retype = retype;
    this.mappedDesc = mappedDesc;
  }

  @Override
  protected void onMethodEnd() {
    // jump to the forwarding code if the class's _jr$isRel flag is set
    mv.visitLdcInsn(TypeDescriptor.getObjectType(adapter.className));
    mv.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
    mv.visitJumpInsn(Opcodes.IFNE, start);

    // otherwise continue with the original method body
    mv.visitLabel(normal);
    FrameArgs.emitArgs(mv, adapter.className, false, originalDesc);
    if (retype) {
      TypeDescriptor[] orig = TypeDescriptor.getArgumentTypes(originalDesc);
      TypeDescriptor[] mapped = TypeDescriptor.getArgumentTypes(mappedDesc);
      // Slot 0 holds this, so arguments start at 1; long and double advance pos by 2.
      int pos = 1;
      for (int i = 0; i < orig.length; i++) {
        // Changed arguments are cast and stored back into the same slot. orig and mapped are
        // compared by index, so both descriptors must have the same argument count.
        if (!orig[i].equals(mapped[i])) {
          // copy the object, cast it, and put it back
          TypeDescriptor cast = mapped[i];
          mv.visitVarInsn(cast.getOpcode(Opcodes.ILOAD), pos);
          mv.visitLdcInsn(cast);
          CastForwarding.emitConvertForCast(mv);
          mv.visitTypeInsn(Opcodes.CHECKCAST, cast.getInternalName());
          mv.visitVarInsn(cast.getOpcode(Opcodes.ISTORE), pos);
        }
        pos += orig[i].getSize();
      }
    }
  }

  @Override
  protected void emitReturnOpcode(int opcode) {
    // cast a returned object back to the original return type
    TypeDescriptor orig = TypeDescriptor.getReturnType(originalDesc);
    TypeDescriptor mapped = TypeDescriptor.getReturnType(mappedDesc);
    // Only ARETURN values are cast back; primitive returns need no conversion.
    if (opcode == Opcodes.ARETURN && !orig.equals(mapped)) {
      mv.visitLdcInsn(orig);
      CastForwarding.emitConvertForCast(mv);
      mv.visitTypeInsn(Opcodes.CHECKCAST, orig.getInternalName());
    }

    super.emitReturnOpcode(opcode);
  }

  @Override
  protected void onMethodStart() {
    Label end = new Label();
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(originalDesc);
    TypeDescriptor ret = TypeDescriptor.getReturnType(originalDesc);

    mv.visitLabel(start);

    // box the arguments into an object array (maybe empty) and forward the call
    FrameArgs.emitArgs(mv, adapter.className, false, originalDesc);
    mv.visitVarInsn(Opcodes.ALOAD, 0);

    BytecodeHelper.boxArgumentsToObjectArray(mv, args, false);
    CustomLookupEmitter.emitForward(mv);

    // if the call was not forwarded, fall back to the original code
    mv.visitInsn(Opcodes.DUP);
    MethodAccessorForwarding.emitIsNoForwarding(mv);
    BytecodeEmitHelper.emitIfNotZeroJump(mv, end);

    // cast to the return type and return
    if (ret.getOpcode(Opcodes.IRETURN) == Opcodes.ARETURN && !ret.getInternalName().equals(ClassSetHolder.OBJECT_NAME)) {
      mv.visitLdcInsn(ret);
      CastForwarding.emitConvertForCast(mv);
    }
    BytecodeEmitHelper.emitReturnType(mv, ret);

    mv.visitLabel(end);
    Object[] froms = FrameArgs.buildArgs(adapter.className, false, originalDesc);
    // Full frame: the arguments as locals, and the duplicated result as the only stack entry,
    // which is popped before jumping back to normal.
    mv.visitFrame(Opcodes.F_NEW, froms.length, froms, 1, new Object[] { ClassSetHolder.OBJECT_NAME });

    mv.visitInsn(Opcodes.POP);
    mv.visitJumpInsn(Opcodes.GOTO, normal);
  }
}
