package com.talnolio.javarebel;

/**
 * In Field's accessor lookup, replaces the ReflectionFactory.newFieldAccessor(Field, boolean) call
 * with FieldAccessorFactory.newFieldAccessor, so reflective field access goes through the agent's
 * accessors. The factory receiver is dropped and the result is cast back to the original type.
 */
class ReflectionFactoryAdapter extends MethodVisitor {

  ReflectionFactoryAdapter(MethodVisitor mv) {
    super(Opcodes.ASM9, mv);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
    if (name.equals("newFieldAccessor") && desc.startsWith("(" + ClassSetHolder.FIELD_DESC + "Z)")) {
      super.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.FIELD_ACCESSOR_FACTORY_NAME, "newFieldAccessor",
          ClassSetHolder.FIELD_ACCESSOR_FACTORY_METHOD_DESC, false);
      if (opcode != Opcodes.INVOKESTATIC) {
        super.visitInsn(Opcodes.SWAP);
        super.visitInsn(Opcodes.POP);
      }
      super.visitTypeInsn(Opcodes.CHECKCAST, TypeDescriptor.getReturnType(desc).getInternalName());
      return;
    }
    super.visitMethodInsn(opcode, owner, name, desc, isInterface);
  }
}
