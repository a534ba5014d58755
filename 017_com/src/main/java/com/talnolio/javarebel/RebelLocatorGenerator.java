/*
 * Builds, with a ClassWriter, the bytes of a small public class whose static initializer stores a
 * RebelRuntime in its REBEL_RUNTIME field. The initializer gets its own Class object through a
 * lookup cached in class$0. It then takes that class's loader, asks RebelClassLoaders for the
 * matching RebelClassLoader3, and reads the runtime from it. The caller supplies the internal
 * class name, and the finished bytes are returned.
 */
package com.talnolio.javarebel;

public class RebelLocatorGenerator implements Opcodes {
  public static byte[] generateRebelLocator(String className) {
    // With flags 0, the stack and local sizes given to visitMaxs below are used exactly as
    // written.
    ClassWriter cw = new ClassWriter(0);
    // Class file major version 46 with access 33, meaning public plus ACC_SUPER, extending Object.
    cw.visit(46, 33, className, null, "java/lang/Object", null);
    cw.visitSource("RebelLocator.java", null);
    {
      // 4121 marks the field public, static, final and synthetic; it receives its value only in
      // the static initializer.
      cw.visitField(4121, "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RebelRuntime.class), (String) null, (Object) null).visitEnd();
    }
    {
      // 4104 marks the field static and synthetic; it caches the class's own Class object.
      cw.visitField(4104, "class$0", "Ljava/lang/Class;", (String) null, (Object) null).visitEnd();
    }
    {
      MethodVisitor mv = cw.visitMethod(4104, "<clinit>", "()V", null, null);
      mv.visitCode();
      Label l0 = new Label();
      Label l1 = new Label();
      Label l2 = new Label();
      mv.visitTryCatchBlock(l0, l1, l2, "java/lang/ClassNotFoundException");
      Label l3 = new Label();
      mv.visitLabel(l3);
      mv.visitLineNumber(9, l3);
      // If class$0 is non-null, 199 (IFNONNULL) jumps straight to l4 with the class on the stack;
      // otherwise 87 (POP) drops the null.
      mv.visitFieldInsn(178, className, "class$0", "Ljava/lang/Class;");
      mv.visitInsn(89);
      Label l4 = new Label();
      mv.visitJumpInsn(199, l4);
      mv.visitInsn(87);
      mv.visitLabel(l0);
      // Class.forName is called with the dotted form of the class's own name, and the result is
      // duplicated so one copy is stored in class$0 and one stays for l4.
      mv.visitLdcInsn(className.replace('/', '.'));
      mv.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
      mv.visitLabel(l1);
      mv.visitInsn(89);
      mv.visitFieldInsn(179, className, "class$0", "Ljava/lang/Class;");
      mv.visitJumpInsn(167, l4);
      mv.visitLabel(l2);
      // The handler stack [e] becomes [err, err, e] through NEW, 90 (DUP_X1) and 95 (SWAP). The
      // error is then built from e.getMessage() and thrown with 191 (ATHROW); these three slots
      // are why max stack is 3.
      mv.visitTypeInsn(187, "java/lang/NoClassDefFoundError");
      mv.visitInsn(90);
      mv.visitInsn(95);
      mv.visitMethodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;", false);
      mv.visitMethodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V", false);
      mv.visitInsn(191);
      mv.visitLabel(l4);
      // From l4, the class's loader is passed to RebelClassLoaders.getRebelClassLoader, and the
      // runtime is read from the result through an interface call (185).
      mv.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;", false);
      String className1 = TypeDescriptor.getInternalName(RebelClassLoaders.class);
      StringBuffer sb = new StringBuffer().append("(Ljava/lang/ClassLoader;)");
      sb.append(TypeDescriptor.getDescriptor(RebelClassLoader3.class));
      mv.visitMethodInsn(184, className1, "getRebelClassLoader", sb.toString(), false);
      String className2 = TypeDescriptor.getInternalName(RebelClassLoader3.class);
      StringBuffer sb2 = new StringBuffer().append("()");
      sb2.append(TypeDescriptor.getDescriptor(RebelRuntime.class));
      mv.visitMethodInsn(185, className2, "getRebelRuntime", sb2.toString(), true);
      mv.visitFieldInsn(179, className, "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RebelRuntime.class));
      Label l5 = new Label();
      mv.visitLabel(l5);
      mv.visitLineNumber(5, l5);
      mv.visitInsn(177);
      mv.visitMaxs(3, 0);
      mv.visitEnd();
    }
    {
      // Public synthetic no-argument constructor that only calls Object's constructor; one stack
      // slot and one local are enough for this.
      MethodVisitor mv = cw.visitMethod(4097, "<init>", "()V", null, null);
      mv.visitCode();
      Label l0 = new Label();
      mv.visitLabel(l0);
      mv.visitLineNumber(6, l0);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(183, "java/lang/Object", "<init>", "()V", false);
      mv.visitInsn(177);
      Label l1 = new Label();
      mv.visitLabel(l1);
      mv.visitLocalVariable("this", "L" + className + ";", null, l0, l1, 0);
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }
    cw.visitEnd();

    return cw.toByteArray();
  }
}
