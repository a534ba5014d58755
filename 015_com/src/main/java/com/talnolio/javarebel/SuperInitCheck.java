/*
 * Tests once, while the class is initialized, whether this JVM can define and construct a class
 * whose constructor calls a superclass constructor on two branches, one of them reached by a
 * backward jump. The generated bytes are defined in a new ByteClassLoader and the public no-arg
 * constructor is invoked. Any Throwable on that path, including a verifier error, marks the result
 * as broken. isSuperInitBroken only returns the cached answer.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;

public class SuperInitCheck {

  private static final Object[] EMPTY_OBJECTS = new Object[0];

  /**
   * verifierLoader has no initializer, so the loader that checkSuperInit stores during this
   * initialization is not overwritten afterwards.
   */
  private static final boolean superInitBroken = checkSuperInit();

  private static ByteClassLoader verifierLoader;

  public static boolean isSuperInitBroken() {
    return superInitBroken;
  }

  private static boolean checkSuperInit() {
    try {
      // generates a class that extends ArrayList and whose constructor calls super()
      // in two branches, one of which jumps back to an earlier instruction
      String internalCn = "com/talnolio/javarebel/verify/SuperInitInBranch";

      byte[] bytes = generateVerifyClass(internalCn);

      verifierLoader = new ByteClassLoader();

      // creates and instantiates that class
      String cn = internalCn.replace('/', '.');
      Class<?> clazz = verifierLoader.defineFromBytes(cn, bytes);
      // getConstructor finds only public constructors, and the generated <init> is declared with
      // access 1, which is public in the class file format.
      Constructor<?> c = clazz.getConstructor();
      c.newInstance();
      return false;
    } catch (Throwable t) {
      // broken (could be also verifier error)
      return true;
    }
  }

  private static byte[] generateVerifyClass(String internalCn) {
    ClassWriter cw = new ClassWriter(0);
    // version 51, public synthetic
    cw.visit(51, 4097, internalCn, null, "java/util/ArrayList", null);
    Label l0 = new Label();
    Label l1 = new Label();
    MethodCodeWriter mv = cw.visitMethod(1, "<init>", "()V", null, null);
    mv.visitCode();
    mv.visitFrame(-1, 1, new Object[] { BytecodeOpcodes.UNINITIALIZED_THIS }, 0, EMPTY_OBJECTS);
    // Computes (int) currentTimeMillis() + 1 and branches to l0 only when that is 0, that is, when
    // the low 32 bits of the time are all ones. The outcome depends on the run, so the verifier
    // has to accept both paths.
    mv.visitMethodInsn(184, "java/lang/System", "currentTimeMillis", "()J", false); // invokestatic
    mv.visitInsn(136); // l2i
    mv.visitInsn(4); // iconst_1
    mv.visitInsn(96); // iadd
    mv.visitJumpInsn(153, l0); // ifeq
    mv.visitVarInsn(25, 0); // aload
    mv.visitMethodInsn(183, "java/util/ArrayList", "<init>", "()V", false); // invokespecial
    // After the super call, local 0 has the class's own type; l1 is where the fall-through and the
    // goto meet.
    mv.visitFrame(-1, 1, new Object[] { internalCn }, 0, EMPTY_OBJECTS);
    mv.visitLabel(l1);
    mv.visitVarInsn(25, 0);
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false); // invokevirtual
    mv.visitMethodInsn(182, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z", false);
    mv.visitInsn(87); // pop
    mv.visitInsn(177); // return
    mv.visitFrame(-1, 1, new Object[] { BytecodeOpcodes.UNINITIALIZED_THIS }, 0, EMPTY_OBJECTS);
    mv.visitLabel(l0);
    mv.visitVarInsn(25, 0);
    // Calls ArrayList(int) with capacity 15, then jumps back to l1, which is the backward jump
    // under test.
    mv.visitIntInsn(16, 15); // bipush
    mv.visitMethodInsn(183, "java/util/ArrayList", "<init>", "(I)V", false);
    mv.visitJumpInsn(167, l1); // goto
    mv.visitMaxs(3, 1);
    mv.visitEnd();
    cw.visitEnd();
    return cw.toByteArray();
  }

}
