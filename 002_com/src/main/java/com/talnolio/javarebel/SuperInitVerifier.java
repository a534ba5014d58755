package com.talnolio.javarebel;

import java.lang.reflect.Constructor;

public class SuperInitVerifier {

  private static final Object[] noLocals = new Object[0];

  /**
   * Computed once at class initialization; isVerified only returns this cached result.
   */
  private static final boolean superInitValid = checkSuperInit();

  /**
   * Keeps the loader, and with it the generated class, reachable after the check.
   */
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
      // defineClass takes the dotted class name, while the bytecode uses the slash form.
      Class<?> testClass = testLoader.defineClassFromBytes(testClassName.replace('/', '.'), classBytes);
      Constructor<?> cons = testClass.getConstructor();
      cons.newInstance();

      // Reaching here means the class loaded and was constructed, so the result is false.
      return false;

    } catch (Throwable e) {
      // Any Throwable, including verifier errors, counts as a failed load and gives true.
      return true;
    }
  }

  private static byte[] generateTestClass(String testClassName) {
    ClassWriter w = new ClassWriter(0);
    w.visit(51, 0x1001, testClassName, null, "java/util/ArrayList", null);

    Label normalInit = new Label();
    Label afterSuper = new Label();

    MethodVisitor m = w.visitMethod(0x0001, "<init>", "()V", null, null);
    m.visitCode();

    // if ((int) System.currentTimeMillis() + 1 == 0) goto normalInit
    m.visitFrame(-1, 1, new Object[] { Opcodes.INTEGER }, 0, noLocals);
    m.visitMethodInsn(184, "java/lang/System", "currentTimeMillis", "()J", false);
    m.visitInsn(136);
    m.visitInsn(4);
    m.visitInsn(96);
    m.visitJumpInsn(153, normalInit);

    // super(); fall through to afterSuper
    m.visitVarInsn(25, 0);
    m.visitMethodInsn(183, "java/util/ArrayList", "<init>", "()V", false);
    // The frame at afterSuper records this as initialized, since both paths reach it after a super
    // constructor call.
    m.visitFrame(-1, 1, new Object[] { testClassName }, 0, noLocals);
    m.visitLabel(afterSuper);

    // add(getClass()); return
    m.visitVarInsn(25, 0);
    m.visitVarInsn(25, 0);
    m.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    m.visitMethodInsn(182, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z", false);
    m.visitInsn(87);
    m.visitInsn(177);

    // super(15); goto afterSuper
    m.visitFrame(-1, 1, new Object[] { Opcodes.INTEGER }, 0, noLocals);
    // This block sits after the return, so only the jump reaches it; it then rejoins at
    // afterSuper.
    m.visitLabel(normalInit);
    m.visitVarInsn(25, 0);
    m.visitIntInsn(16, 15);
    m.visitMethodInsn(183, "java/util/ArrayList", "<init>", "(I)V", false);
    m.visitJumpInsn(167, afterSuper);

    m.visitMaxs(3, 1);
    m.visitEnd();

    w.visitEnd();

    return w.toByteArray();
  }

}
