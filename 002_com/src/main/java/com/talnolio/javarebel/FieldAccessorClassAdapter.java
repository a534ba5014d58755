/*
 * Rewrites a field reflection class. The two field accessor acquisition methods are wrapped in a
 * ReflectionFactoryAdapter. At visitEnd it adds an int slot, _jr$rebm, with a getter and a setter
 * that use the root field's slot whenever root is set. On a retransform, where _jr$rebm already
 * exists, nothing is added.
 */
package com.talnolio.javarebel;

public class FieldAccessorClassAdapter extends ReflectionAccessClassAdapter {

  public FieldAccessorClassAdapter(String name, ClassVisitor cv, TypeCache tc) {
    super(name, cv, tc);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // forwardingEnabled is set before super.visitMethod and stays as set until the next method is visited.
    forwardingEnabled = name.equals("acquireFieldAccessor") || name.equals("acquireOverrideFieldAccessor");
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (forwardingEnabled) mv = new ReflectionFactoryAdapter(mv);
    return mv;
  }

  @Override
  public void visitEnd() {
    // Adding the field and the methods again would duplicate members, so a class that already has
    // _jr$rebm only ends and logs.
    if (isJaveleonMember("_jr$rebm")) {
      super.visitEnd();
      Logger2.getLogger("BootBuild").info("Skip adding rebel fields on retransform of {}", getClassName());
    } else {
      super.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC, "_jr$rebm", "I", null, null).visitEnd();

      MethodVisitor getRebm = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$gRebm", "()I", null, null);
      Label has_root = new Label();
      getRebm.visitCode();
      // ALOAD 0 then DUP gives this, this, and GETFIELD root leaves this, root. When root is null
      // the jump leaves this on the stack; otherwise the second GETFIELD root turns the remaining
      // this into root. Either way the top is the object whose _jr$rebm is read: a copy with root
      // R reads R's value, and a root reads its own.
      getRebm.visitVarInsn(Opcodes.ALOAD, 0);
      getRebm.visitInsn(Opcodes.DUP);
      getRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.FIELD_NAME, "root", ClassSetHolder.FIELD_DESC);
      getRebm.visitJumpInsn(Opcodes.IFNULL, has_root);
      getRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.FIELD_NAME, "root", ClassSetHolder.FIELD_DESC);
      getRebm.visitLabel(has_root);
      getRebm.visitFrame(Opcodes.F_NEW, 1, new String[]{ClassSetHolder.FIELD_NAME}, 1,
        new String[]{ClassSetHolder.FIELD_NAME});
      getRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.FIELD_NAME, "_jr$rebm", "I");
      getRebm.visitInsn(Opcodes.IRETURN);
      getRebm.visitMaxs(1, 1);
      getRebm.visitEnd();

      MethodVisitor setRebm = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$sRebm", "(I)V", null, null);
      Label has_root_s = new Label();
      setRebm.visitCode();
      // Uses the same root selection as the getter. The int in local 1 is loaded only after the
      // target is chosen, so PUTFIELD sees target, value.
      setRebm.visitVarInsn(Opcodes.ALOAD, 0);
      setRebm.visitInsn(Opcodes.DUP);
      setRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.FIELD_NAME, "root", ClassSetHolder.FIELD_DESC);
      setRebm.visitJumpInsn(Opcodes.IFNULL, has_root_s);
      setRebm.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.FIELD_NAME, "root", ClassSetHolder.FIELD_DESC);
      setRebm.visitLabel(has_root_s);
      setRebm.visitFrame(Opcodes.F_NEW, 2, new String[]{ClassSetHolder.FIELD_NAME, "I"}, 1,
        new String[]{ClassSetHolder.FIELD_NAME});
      setRebm.visitVarInsn(Opcodes.ILOAD, 1);
      setRebm.visitFieldInsn(Opcodes.PUTFIELD, ClassSetHolder.FIELD_NAME, "_jr$rebm", "I");
      setRebm.visitInsn(Opcodes.RETURN);
      setRebm.visitMaxs(2, 2);
      setRebm.visitEnd();
      super.visitEnd();
    }

  }

}
