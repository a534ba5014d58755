/*
 * Emits code that, once VmBooted.booted is true, runs Field.doSecurityCheck on argument 1 and
 * returns a new accessor from RuntimeNames.FIELD_ACCESSOR_OWNER. While booted is false it jumps
 * past this block.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

class FieldAccessorAdapter extends InstructionHookAdapter {
  public FieldAccessorAdapter(MethodVisitor mw) {
    super(mw);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // At least two stack slots are needed: this and argument 1, then this and the constant true.
    super.visitMaxs(Math.max(maxStack, 2), maxLocals);
  }

  protected void afterVisitCode() {
    // if booting - allow regular reflection
    Label nextIf = new Label();
    visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
    visitJumpInsn(Opcodes.IFEQ, nextIf);

    // after boot: run the security check and return a fresh accessor
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    // INVOKESPECIAL binds to Field's own doSecurityCheck. FieldAccessorClass adds an empty version
    // of it when the class has none.
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/reflect/Field", "doSecurityCheck", "(Ljava/lang/Object;)V");
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    // ICONST_1 passes true as the boolean second parameter of newFieldAccessor.
    mv.visitInsn(Opcodes.ICONST_1);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.FIELD_ACCESSOR_OWNER, "newFieldAccessor", "(Ljava/lang/reflect/Field;Z)Lsun/reflect/FieldAccessor;");
    mv.visitInsn(Opcodes.ARETURN);

    mv.visitLabel(nextIf);
  }

}
