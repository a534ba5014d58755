/*
 * Replaces the bodies of toString, hashCode and equals in the visited class with calls to static
 * ConstructorHelper methods, passing this where a Constructor is expected. Every other method is
 * handed to a ConstructorMethodAdapter, which edits its code one instruction at a time.
 */
package com.talnolio.javarebel;

public class ConstructorClassAdapter extends ClassAdapter implements Opcodes {
  private final ClassDescriptorBuilder classInfo;

  public ConstructorClassAdapter(ClassVisitor parent, ClassDescriptorBuilder ci) {
    super(parent);
    this.classInfo = ci;
  }

  public MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    // The method is declared on the parent first, and a replacement body is then written straight
    // into it. Returning null stops ASM from replaying the original instructions, so only the
    // emitted delegate remains.
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
      mv.visitCode();
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorHelper.class), "toString", "(Ljava/lang/reflect/Constructor;)Ljava/lang/String;", false); // INVOKESTATIC
      mv.visitInsn(176); // ARETURN
      mv.visitMaxs(0, 0);
      mv.visitEnd();
      return null;
    } else if (name.equals("hashCode") && desc.equals("()I")) {
      mv.visitCode();
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorHelper.class), "hashCode", "(Ljava/lang/reflect/Constructor;)I", false); // INVOKESTATIC
      mv.visitInsn(172); // IRETURN
      mv.visitMaxs(0, 0);
      mv.visitEnd();
      return null;
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      mv.visitCode();
      mv.visitVarInsn(25, 0); // ALOAD
      // Local 1 is the equals argument, passed on unchanged after this.
      mv.visitVarInsn(25, 1); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorHelper.class), "equals", "(Ljava/lang/reflect/Constructor;Ljava/lang/Object;)Z", false); // INVOKESTATIC
      mv.visitInsn(172); // IRETURN
      mv.visitMaxs(0, 0);
      mv.visitEnd();
      return null;
    } else {
      // all other methods are rewritten per instruction
      return new ConstructorMethodAdapter(mv, name, desc, classInfo);
    }
  }

}
