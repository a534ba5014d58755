/*
 * Method visitor that rewrites methods of a class loader. At the start of findClass(String) it
 * inserts code that runs only when the bcl field is set: it locks the loader, then returns an
 * already loaded class or the result of loadReloadableClass. When neither exists, control falls
 * through to the method's own body. Before each return of a constructor it inserts code that
 * creates the bcl object if the field is still null. The visited class therefore needs a bcl field
 * of the reloader type.
 */
package com.talnolio.javarebel;

/**
 * Instruments class loaders: findClass first asks the "bcl" helper for a
 * reloadable class, and constructors create that helper.
 */
public final class ClassLoaderAdapter2
    extends MethodAdapter implements Opcodes {

  /**
   * Internal name of the class being rewritten; used as the owner for bcl and findLoadedClass.
   */
  private final String className;
  private final String methodName;
  private final String methodDesc;
  /**
   * Cached class whose internal name goes into the reloader constructor descriptor; it is loaded
   * on first use through classForName.
   */
  private static Class resourceSourceClass;

  public ClassLoaderAdapter2(MethodVisitor mw, String className, String methodName, String methodDesc) {
    super(mw);
    this.className = className;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  public final void visitCode() {
    super.visitCode();
    if (this.methodName.equals("findClass")
        && this.methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
      MethodVisitor mw = this.mv;
      String owner = this.className;
      Label lockedStart = new Label();
      Label lockedEnd = new Label();
      Label handler = new Label();
      // Three ranges share one handler: the locked section, the unlock after a miss, and the
      // handler itself. An exception while the monitor is held therefore releases it before being
      // rethrown.
      mw.visitTryCatchBlock(lockedStart, lockedEnd, handler, null);
      Label notFound = new Label();
      Label notFoundEnd = new Label();
      mw.visitTryCatchBlock(notFound, notFoundEnd, handler, null);
      Label handlerEnd = new Label();
      mw.visitTryCatchBlock(handler, handlerEnd, handler, null);
      mw.visitLabel(new Label());
      // If bcl is null the inserted code jumps to done, and the original findClass body runs
      // unchanged.
      mw.visitVarInsn(ALOAD, 0);
      mw.visitFieldInsn(GETFIELD, owner, "bcl", "L" +
                   ReloaderClasses.RELOADER + ";");
      Label done = new Label();
      mw.visitJumpInsn(IFNULL, done);
      mw.visitLabel(new Label());
      // Acts as synchronized(this). The loader is kept in local 2 so that every exit path releases
      // the same monitor, while local 1 holds the class name argument.
      mw.visitVarInsn(ALOAD, 0);
      mw.visitInsn(DUP);
      mw.visitVarInsn(ASTORE, 2);
      mw.visitInsn(MONITORENTER);
      mw.visitLabel(lockedStart);
      mw.visitVarInsn(ALOAD, 0);
      mw.visitVarInsn(ALOAD, 1);
      // A class this loader has already defined is returned first, with the lock released just
      // before ARETURN.
      mw.visitMethodInsn(INVOKEVIRTUAL, owner, "findLoadedClass",
                    "(Ljava/lang/String;)Ljava/lang/Class;");
      mw.visitInsn(DUP);
      Label notLoaded = new Label();
      mw.visitJumpInsn(IFNULL, notLoaded);
      mw.visitVarInsn(ALOAD, 2);
      mw.visitInsn(MONITOREXIT);
      mw.visitInsn(ARETURN);
      mw.visitLabel(notLoaded);
      mw.visitInsn(POP);
      mw.visitVarInsn(ALOAD, 0);
      mw.visitFieldInsn(GETFIELD, owner, "bcl", "L" +
                   ReloaderClasses.RELOADER + ";");
      mw.visitVarInsn(ALOAD, 1);
      // The result goes into local 3. A non-null class is returned after the monitor is released.
      // Null releases the monitor and jumps to done, so the normal lookup runs.
      mw.visitMethodInsn(INVOKEVIRTUAL, ReloaderClasses.RELOADER, "loadReloadableClass",
                    "(Ljava/lang/String;)Ljava/lang/Class;");
      mw.visitVarInsn(ASTORE, 3);
      mw.visitLabel(new Label());
      mw.visitVarInsn(ALOAD, 3);
      mw.visitJumpInsn(IFNULL, notFound);
      mw.visitLabel(new Label());
      mw.visitVarInsn(ALOAD, 3);
      mw.visitVarInsn(ALOAD, 2);
      mw.visitInsn(MONITOREXIT);
      mw.visitLabel(lockedEnd);
      mw.visitInsn(ARETURN);
      mw.visitLabel(notFound);
      mw.visitVarInsn(ALOAD, 2);
      mw.visitInsn(MONITOREXIT);
      mw.visitLabel(notFoundEnd);
      mw.visitJumpInsn(GOTO, done);
      mw.visitLabel(handler);
      mw.visitVarInsn(ALOAD, 2);
      mw.visitInsn(MONITOREXIT);
      mw.visitLabel(handlerEnd);
      mw.visitInsn(ATHROW);
      mw.visitLabel(done);
    }
  }

  public final void visitInsn(int opcode) {
    String internalName = this.className;
    // Every RETURN in a constructor is replaced by code that sets bcl when it is null and then
    // returns; other opcodes pass through. The null check keeps a value that is already set, such
    // as one assigned by an inner this(...) constructor that was instrumented the same way.
    if (this.methodName.equals("<init>")
        && opcode == RETURN) {
      MethodVisitor mw = this.mv;
      mw.visitVarInsn(ALOAD, 0);
      mw.visitFieldInsn(GETFIELD, internalName, "bcl", "L" +
                   ReloaderClasses.RELOADER + ";");
      Label label = new Label();
      mw.visitJumpInsn(IFNONNULL, label);
      mw.visitVarInsn(ALOAD, 0);
      mw.visitTypeInsn(NEW, ReloaderClasses.RELOADER);
      mw.visitInsn(DUP);
      // The loader itself is pushed twice: once as the ClassLoader argument and once for the
      // second parameter, whose type comes from resourceSourceClass.
      mw.visitVarInsn(ALOAD, 0);
      mw.visitVarInsn(ALOAD, 0);
      mw.visitMethodInsn(INVOKESPECIAL, ReloaderClasses.RELOADER, "<init>",
                    "(Ljava/lang/ClassLoader;L" + JavaType.getInternalName(
          resourceSourceClass == null ? (resourceSourceClass =
          classForName("org.zeroturnaround.javarebel.ClassResourceSource")) :
          resourceSourceClass) + ";)V");
      mw.visitFieldInsn(PUTFIELD, internalName, "bcl", "L" +
                   ReloaderClasses.RELOADER + ";");
      mw.visitLabel(label);
      mw.visitInsn(RETURN);
    } else {
      super.visitInsn(opcode);
    }
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError, so the descriptor-building
   * expression needs no try block.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
