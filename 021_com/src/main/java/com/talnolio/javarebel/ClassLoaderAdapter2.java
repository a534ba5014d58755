package com.talnolio.javarebel;

/**
 * Instruments class loaders: findClass first asks the "bcl" helper for a
 * reloadable class, and constructors create that helper.
 */
public final class ClassLoaderAdapter2
    extends MethodAdapter implements ClassTransformer2 {

  private final String className;
  private final String methodName;
  private final String methodDesc;
  private static Class reloaderClass;
  private static Class resourceSourceClass;

  public ClassLoaderAdapter2(MethodWriter mw, String className, String methodName, String methodDesc) {
    super(mw);
    this.className = className;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  public final void visitCode() {
    super.visitCode();
    // Only the exact findClass(String) signature is instrumented; the code is placed before the
    // original body.
    if (this.methodName.equals("findClass")
        && this.methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
      MethodWriter mw = this.writer;
      String owner = this.className;
      Label lockedStart = new Label();
      Label lockedEnd = new Label();
      Label handler = new Label();
      mw.tryCatchBlock(lockedStart, lockedEnd, handler, null);
      Label notFound = new Label();
      Label notFoundEnd = new Label();
      mw.tryCatchBlock(notFound, notFoundEnd, handler, null);
      Label handlerEnd = new Label();
      mw.tryCatchBlock(handler, handlerEnd, handler, null);
      mw.label(new Label());
      // If this.bcl is null, jump to done, and the original findClass runs unchanged.
      mw.varInsn(25, 0);
      mw.fieldInsn(180, owner, "bcl", "L" +
                   JavaType.getInternalName(
          reloaderClass == null ? (reloaderClass =
          classForName("com.talnolio.javarebel.P")) :
          reloaderClass) + ";");
      Label done = new Label();
      mw.jumpInsn(198, done);
      mw.label(new Label());
      // Keep this in local 2 and enter its monitor; every exit path below must exit the same
      // monitor.
      mw.varInsn(25, 0);
      mw.insn(89);
      mw.varInsn(58, 2);
      mw.insn(194);
      mw.label(lockedStart);
      // A class already defined by this loader is returned after monitorexit.
      mw.varInsn(25, 0);
      mw.varInsn(25, 1);
      mw.methodInsn(182, owner, "findLoadedClass",
                    "(Ljava/lang/String;)Ljava/lang/Class;");
      mw.insn(89);
      Label notLoaded = new Label();
      mw.jumpInsn(198, notLoaded);
      mw.varInsn(25, 2);
      mw.insn(195);
      mw.insn(176);
      mw.label(notLoaded);
      // Drop the null duplicate, then store bcl.loadReloadableClass(name) in local 3.
      mw.insn(87);
      mw.varInsn(25, 0);
      mw.fieldInsn(180, owner, "bcl", "L" +
                   JavaType.getInternalName(
          reloaderClass == null ? (reloaderClass =
          classForName("com.talnolio.javarebel.P")) :
          reloaderClass) + ";");
      mw.varInsn(25, 1);
      mw.methodInsn(182, JavaType.getInternalName(
          reloaderClass == null ? (reloaderClass =
          classForName("com.talnolio.javarebel.P")) :
          reloaderClass), "loadReloadableClass",
                    "(Ljava/lang/String;)Ljava/lang/Class;");
      mw.varInsn(58, 3);
      mw.label(new Label());
      mw.varInsn(25, 3);
      // A null result goes to notFound, which releases the lock and falls through to the original
      // body.
      mw.jumpInsn(198, notFound);
      mw.label(new Label());
      mw.varInsn(25, 3);
      mw.varInsn(25, 2);
      mw.insn(195);
      mw.label(lockedEnd);
      mw.insn(176);
      mw.label(notFound);
      mw.varInsn(25, 2);
      mw.insn(195);
      mw.label(notFoundEnd);
      mw.jumpInsn(167, done);
      // The handler covers both locked ranges and itself; it releases the monitor and rethrows the
      // exception.
      mw.label(handler);
      mw.varInsn(25, 2);
      mw.insn(195);
      mw.label(handlerEnd);
      mw.insn(191);
      mw.label(done);
    }
  }

  public final void visitInsn(int opcode) {
    String internalName = this.className;
    // Before every return in a constructor, bcl is created only if still null, so constructors
    // chained through this(...) create it once.
    if (this.methodName.equals("<init>")
        && opcode == 177) {
      MethodWriter mw = this.writer;
      mw.varInsn(25, 0);
      mw.fieldInsn(180, internalName, "bcl", "L" +
                   JavaType.getInternalName(
          reloaderClass == null ? (reloaderClass =
          classForName("com.talnolio.javarebel.P")) :
          reloaderClass) + ";");
      Label label = new Label();
      mw.jumpInsn(199, label);
      mw.varInsn(25, 0);
      mw.typeInsn(187, JavaType.getInternalName(
          reloaderClass == null ? (reloaderClass =
          classForName("com.talnolio.javarebel.P")) :
          reloaderClass));
      mw.insn(89);
      // this is passed for both the ClassLoader and the ClassResourceSource parameter.
      mw.varInsn(25, 0);
      mw.varInsn(25, 0);
      mw.methodInsn(183, JavaType.getInternalName(
          reloaderClass == null ? (reloaderClass =
          classForName("com.talnolio.javarebel.P")) :
          reloaderClass), "<init>",
                    "(Ljava/lang/ClassLoader;L" + JavaType.getInternalName(
          resourceSourceClass == null ? (resourceSourceClass =
          classForName("org.zeroturnaround.javarebel.ClassResourceSource")) :
          resourceSourceClass) + ";)V");
      mw.fieldInsn(181, internalName, "bcl", "L" +
                   JavaType.getInternalName(
          reloaderClass == null ? (reloaderClass =
          classForName("com.talnolio.javarebel.P")) :
          reloaderClass) + ";");
      mw.label(label);
      mw.insn(177);
    } else {
      super.visitInsn(opcode);
    }
  }

  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
