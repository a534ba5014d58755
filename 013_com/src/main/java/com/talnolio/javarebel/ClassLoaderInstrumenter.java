/*
 * Rewrites methods of a ClassLoader subclass as they pass through to the next MethodVisitor.
 * visitCode places a prologue before the original body of findClass(String) and
 * getResourceLocally(String). visitInsn replaces each RETURN of a constructor with code that
 * creates the bcl runtime object when it is still null. Each prologue reads bcl first and, when it
 * is null, jumps straight into the unchanged original body; otherwise it asks the runtime for the
 * class or URL and returns that result when it is non-null. The RebelRuntime and
 * ClassResourceSource types are resolved once by name and cached in static fields.
 */
package com.talnolio.javarebel;

/**
 * Method adapter for classes that extend ClassLoader. It injects lookups of
 * reloadable classes and resources into findClass and getResourceLocally and
 * initializes the bcl field at the end of constructors.
 */
public class ClassLoaderInstrumenter extends MethodAdapter implements Opcodes {

  /**
   * Written as the owner of every emitted bcl field access and of the findLoadedClass call.
   */
  private final String className;

  private final String methodName;

  private final String methodDesc;

  public ClassLoaderInstrumenter(MethodVisitor code, String className, String methodName, String methodDesc) {
    super(code);
    this.className = className;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  public void visitCode() {
    super.visitCode();
    // Only an exact name and descriptor match gets a prologue, so other overloads pass through
    // untouched; the prologue is emitted right after visitCode, ahead of every original
    // instruction.
    if (methodName.equals("findClass") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
      emitFindClass(mv, className);
    }
    if (methodName.equals("getResourceLocally") && methodDesc.equals("(Ljava/lang/String;)Ljava/net/URL;")) {
      emitGetResourceLocally(mv, className);
    }
  }

  /**
   * Resolved lazily by classForName the first time any emitter needs the type, then reused by all
   * later instrumentation.
   */
  static Class reloadableClassType;
  static Class classResourceSourceType;

  /**
   * Injects a getReloadableClassURL call into getResourceLocally that returns
   * the found URL when it is not null.
   */
  private void emitGetResourceLocally(MethodVisitor code, String className) {
    code.visitVarInsn(Opcodes.ALOAD, 0);
    // Expects the instrumented class to declare a bcl field of the RebelRuntime type.
    code.visitFieldInsn(Opcodes.GETFIELD, this.className, "bcl", TypeDescriptor.getDescriptor(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))));
    Label label1 = new Label();
    // A null bcl (still in the constructor) falls through to the method's original body.
    code.visitJumpInsn(Opcodes.IFNULL, label1);
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitFieldInsn(Opcodes.GETFIELD, this.className, "bcl", TypeDescriptor.getDescriptor(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))));
    code.visitVarInsn(Opcodes.ALOAD, 1);

    code.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))),
        "getReloadableClassURL",
        "(Ljava/lang/String;)Ljava/net/URL;");

    code.visitVarInsn(Opcodes.ASTORE, 2);

    code.visitVarInsn(Opcodes.ALOAD, 2);
    // A null URL also jumps to label1, so the original lookup still runs when the runtime has no
    // reloadable resource for the name.
    code.visitJumpInsn(Opcodes.IFNULL, label1);

    code.visitVarInsn(Opcodes.ALOAD, 2);
    code.visitInsn(Opcodes.ARETURN);
    code.visitLabel(label1);
  };

  public void visitInsn(int opcode) {
    // Every RETURN in any constructor is replaced, so each normal exit path sets bcl; the emitted
    // code ends with its own RETURN, which is why super.visitInsn is skipped.
    if (methodName.equals("<init>") && opcode == Opcodes.RETURN) {
      emitLoadReloadableClass(mv, className);
      return;
    }
    super.visitInsn(opcode);
  }

  /**
   * Emits bytecode that initializes the bcl field when it is still null,
   * followed by a return.
   */
  public static void emitLoadReloadableClass(MethodVisitor code, String className) {
    // if (bcl == null) bcl = new RebelRuntime(this, this);
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitFieldInsn(Opcodes.GETFIELD, className, "bcl", "L" + TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))) + ";");
    Label label1 = new Label();
    // The null check means a constructor that delegates through this(...) keeps the object already
    // created by the inner constructor's exit code.
    code.visitJumpInsn(Opcodes.IFNONNULL, label1);

    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitTypeInsn(Opcodes.NEW, TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))));
    code.visitInsn(Opcodes.DUP);
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitVarInsn(Opcodes.ALOAD, 0);
    // The instance itself is passed for both constructor parameters, once as the ClassLoader and
    // once as the ClassResourceSource.
    code.visitMethodInsn(Opcodes.INVOKESPECIAL, TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))), "<init>", "(Ljava/lang/ClassLoader;L" + TypeDescriptor.getInternalName(classResourceSourceType != null ? classResourceSourceType : (classResourceSourceType = classForName("org.zeroturnaround.javarebel.ClassResourceSource"))) + ";)V");
    code.visitFieldInsn(Opcodes.PUTFIELD, className, "bcl", "L" + TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))) + ";");

    code.visitLabel(label1);

    code.visitInsn(Opcodes.RETURN);

  }

  /**
   * Emit byte code for loading some reloadable class target using reloadable
   * classloader.
   */
  public static void emitFindClass(MethodVisitor code, String className) {

    // Every exception inside the synchronized block releases the monitor
    Label label1 = new Label();
    Label label2 = new Label();
    Label label3 = new Label();
    // The three catch-all handlers all lead to label3, which releases the monitor and rethrows;
    // they cover the locked region up to the return, the unlock on the miss path, and the handler
    // itself.
    code.visitTryCatchBlock(label1, label2, label3, null);
    Label label0 = new Label();
    Label label0End = new Label();
    code.visitTryCatchBlock(label0, label0End, label3, null);
    Label label4 = new Label();
    code.visitTryCatchBlock(label3, label4, label3, null);
    code.visitLabel(new Label());

    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitFieldInsn(Opcodes.GETFIELD, className, "bcl", "L" + TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))) + ";");
    Label label5 = new Label();
    code.visitJumpInsn(Opcodes.IFNULL, label5);

    code.visitLabel(new Label());

    // synchronized(this) {
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitInsn(Opcodes.DUP);
    // The lock object is saved in slot 2 so every exit path unlocks the same reference.
    code.visitVarInsn(Opcodes.ASTORE, 2);
    code.visitInsn(Opcodes.MONITORENTER);
    code.visitLabel(label1);

    //Class c=findLoadedClass(name);
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitVarInsn(Opcodes.ALOAD, 1);
    code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, "findLoadedClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // The duplicate lets IFNULL consume one copy while the other stays on the stack as the return
    // value; on a null result the POP below discards it.
    code.visitInsn(Opcodes.DUP);
    Label label6 = new Label();
    code.visitJumpInsn(Opcodes.IFNULL, label6);

    // if (c != null) return c;
    code.visitVarInsn(Opcodes.ALOAD, 2);
    code.visitInsn(Opcodes.MONITOREXIT);
    code.visitInsn(Opcodes.ARETURN);
    code.visitLabel(label6);

    code.visitInsn(Opcodes.POP); //Pop tmp

    // c = bcl.loadReloadableClass(name);
    // if (c != null) return c;
    code.visitVarInsn(Opcodes.ALOAD, 0);
    code.visitFieldInsn(Opcodes.GETFIELD, className, "bcl", "L" + TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))) + ";");
    code.visitVarInsn(Opcodes.ALOAD, 1);
    code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TypeDescriptor.getInternalName(reloadableClassType != null ? reloadableClassType : (reloadableClassType = classForName("com.talnolio.javarebel.RebelRuntime"))), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // Slot 3 holds the reloaded class between the null test and the return.
    code.visitVarInsn(Opcodes.ASTORE, 3);

    code.visitLabel(new Label());
    code.visitVarInsn(Opcodes.ALOAD, 3);
    // A null result goes to label0, which unlocks and jumps to label5, leaving the lookup to the
    // original method body.
    code.visitJumpInsn(Opcodes.IFNULL, label0);

    code.visitLabel(new Label());
    code.visitVarInsn(Opcodes.ALOAD, 3);
    // The class is pushed before the lock so that after MONITOREXIT it is the only value left for
    // ARETURN.
    code.visitVarInsn(Opcodes.ALOAD, 2);
    code.visitInsn(Opcodes.MONITOREXIT);

    code.visitLabel(label2);
    code.visitInsn(Opcodes.ARETURN);

    code.visitLabel(label0);
    code.visitVarInsn(Opcodes.ALOAD, 2);
    code.visitInsn(Opcodes.MONITOREXIT);

    code.visitLabel(label0End);
    code.visitJumpInsn(Opcodes.GOTO, label5);

    code.visitLabel(label3);
    code.visitVarInsn(Opcodes.ALOAD, 2);
    code.visitInsn(Opcodes.MONITOREXIT);

    code.visitLabel(label4);
    code.visitInsn(Opcodes.ATHROW);

    // label5 ends the prologue; the original findClass instructions follow it.
    code.visitLabel(label5);
    return;

  }

  static Class classForName( final String cn) {
    try {
      return Class.forName( cn);
    }
    catch ( ClassNotFoundException cnfe) {
      // Turning the checked exception into an Error lets classForName sit inside the inline field
      // initializations without a try block.
      throw new NoClassDefFoundError( cnfe.getMessage());
    }
  }

}
