package com.talnolio.javarebel;

/**
 * Field gets the same treatment as Constructor. Its three identity methods are replaced by
 * FieldAccessCache calls, and every other method goes through FieldAccessAdapter, which also receives
 * the access flags.
 */
public class FieldClassAdapter extends ClassAdapter implements Opcodes {
  private final ClassDescriptorBuilder classInfo;

  public FieldClassAdapter(ClassVisitor parent, ClassDescriptorBuilder ci) {
    super(parent);
    this.classInfo = ci;
  }

  public MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Name and descriptor must both match, so other overloads still go to FieldAccessAdapter.
    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
      mv.visitCode();
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(FieldAccessCache.class), "toString", "(Ljava/lang/reflect/Field;)Ljava/lang/String;", false); // INVOKESTATIC
      mv.visitInsn(176); // ARETURN
      mv.visitMaxs(0, 0);
      mv.visitEnd();
      // The new body is finished. Returning null keeps the original instructions out of mv.
      return null;
    } else if (name.equals("hashCode") && desc.equals("()I")) {
      mv.visitCode();
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(FieldAccessCache.class), "hashCode", "(Ljava/lang/reflect/Field;)I", false); // INVOKESTATIC
      mv.visitInsn(172); // IRETURN
      mv.visitMaxs(0, 0);
      mv.visitEnd();
      return null;
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      mv.visitCode();
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitVarInsn(25, 1); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(FieldAccessCache.class), "equals", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Z", false); // INVOKESTATIC
      mv.visitInsn(172); // IRETURN
      mv.visitMaxs(0, 0);
      mv.visitEnd();
      return null;
    } else {
      // all other methods are rewritten per instruction
      return new FieldAccessAdapter(mv, access, name, desc, classInfo);
    }
  }

}
