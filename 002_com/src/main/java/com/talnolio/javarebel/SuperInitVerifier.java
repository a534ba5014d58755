/*
 * Probes once, at class initialization, whether the running JVM accepts a constructor that calls
 * its superclass constructor on two branches that then merge. It writes such a class subclassing
 * ArrayList, defines it in a fresh TestClassLoader and instantiates it. isVerified then reports
 * true when any of that threw, and false when it succeeded.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;

public class SuperInitVerifier {

  private static final Object[] noLocals = new Object[0];

  private static final boolean superInitValid = checkSuperInit();

  private static TestClassLoader testLoader;

  public static boolean isVerified() {
    return superInitValid;
  }

  // true when the generated class with super() inside a branch cannot be loaded or instantiated
  private static boolean checkSuperInit() {
    try {
      String testClassName = "com/talnolio/javarebel/verify/SuperInitInBranch";
      byte[] classBytes = generateTestClass(testClassName);

      testLoader = new TestClassLoader();
      // The internal name uses slashes, while defineClass expects the dotted binary name.
      Class<?> testClass = testLoader.defineClassFromBytes(testClassName.replace('/', '.'), classBytes);
      Constructor<?> cons = testClass.getConstructor();
      cons.newInstance();

      return false;

    } catch (Throwable e) {
      // Any Throwable counts, whether thrown while defining, linking, verifying or constructing
      // the class.
      return true;
    }
  }

  private static byte[] generateTestClass(String testClassName) {
    ClassWriter w = new ClassWriter(0);
    w.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, testClassName, null, "java/util/ArrayList", null);

    Label normalInit = new Label();
    Label afterSuper = new Label();

    MethodVisitor m = w.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
    m.visitCode();

    // if ((int) System.currentTimeMillis() + 1 == 0) goto normalInit
    m.visitFrame(Opcodes.F_NEW, 1, new Object[] { Opcodes.INTEGER }, 0, noLocals);
    m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
    m.visitInsn(Opcodes.L2I);
    m.visitInsn(Opcodes.ICONST_1);
    m.visitInsn(Opcodes.IADD);
    // The long is truncated to int, so the jump is taken only when its low 32 bits are -1, since
    // -1 + 1 = 0. Normally execution falls through to super(), yet both paths must pass
    // verification.
    m.visitJumpInsn(Opcodes.IFEQ, normalInit);

    // super(); fall through to afterSuper
    m.visitVarInsn(Opcodes.ALOAD, 0);
    m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
    m.visitFrame(Opcodes.F_NEW, 1, new Object[] { testClassName }, 0, noLocals);
    m.visitLabel(afterSuper);

    // add(getClass()); return
    m.visitVarInsn(Opcodes.ALOAD, 0);
    m.visitVarInsn(Opcodes.ALOAD, 0);
    m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z", false);
    m.visitInsn(Opcodes.POP);
    m.visitInsn(Opcodes.RETURN);

    // super(15); goto afterSuper
    m.visitFrame(Opcodes.F_NEW, 1, new Object[] { Opcodes.INTEGER }, 0, noLocals);
    m.visitLabel(normalInit);
    m.visitVarInsn(Opcodes.ALOAD, 0);
    m.visitIntInsn(Opcodes.BIPUSH, 15);
    m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V", false);
    m.visitJumpInsn(Opcodes.GOTO, afterSuper);

    // Frames and max sizes are given by hand; the single local is slot 0, this.
    m.visitMaxs(3, 1);
    m.visitEnd();

    w.visitEnd();

    return w.toByteArray();
  }

}
