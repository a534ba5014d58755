/*
 * `visit` rewrites the header and immediately appends the generated members. `visitMethod` wraps
 * each existing method in `ClassLoaderAdapter2` and notes whether `findClass` exists, and
 * `visitEnd` adds a `findClass` only if none was seen. `visit` must come first, because the
 * `className` it stores is passed to every wrapper and named in the generated calls. The generated
 * code calls `getPackage`, `definePackage`, `defineClass` and `findResource` on the visited class
 * itself.
 */
package com.talnolio.javarebel;

/**
 * Rewrites a class so it carries the extra interfaces, the private "bcl" field, the
 * getRebelRuntime accessor, defineRebelClass, a getClassResource on the loader's own findResource
 * and, if absent, findClass.
 */
public final class RebelClassAdapter2 extends ClassAdapter implements Opcodes {

  /**
   * Set by `visitMethod` and read by `visitEnd`, so all methods must be visited before `visitEnd`.
   */
  private boolean hasFindClass = false;

  private String className;

  public RebelClassAdapter2(ClassVisitor cv) {
    super(cv);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] declaredInterfaces) {
    this.className = name;

    // Two leading slots are reserved, so declared [A] becomes [RUNTIME_HOST, ClassResourceSource,
    // A].
    String[] interfaces = new String[declaredInterfaces.length + 2];
    interfaces[0] = ReloaderClasses.RUNTIME_HOST;
    // The internal name comes from loading the interface itself, so it must be loadable here;
    // otherwise `NoClassDefFoundError` is thrown.
    interfaces[1] = JavaType.getInternalName(classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass);
    System.arraycopy(declaredInterfaces, 0, interfaces, 2, declaredInterfaces.length);

    super.visit(version, access, name, signature, superName, interfaces);

    // The field has no initializer, and the generated `findClass` falls back to the superclass
    // while it is null.
    super.visitField(ACC_PRIVATE, "bcl", "L" + ReloaderClasses.RELOADER + ";", null, null);

    //
    // Synthetic accessor:
    // getRebelRuntime() {
    //   return bcl;
    // }

    CodeBuilder m;
    {
      // Written straight to `this.cv`, so it bypasses this class's `visitMethod`, is not wrapped,
      // and never counts as `findClass`.
      m = new CodeBuilder(this.cv.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "getRebelRuntime", ReloaderClasses.RELOADER_CLASS, null, null), ACC_PUBLIC | ACC_SYNTHETIC, ReloaderClasses.RELOADER_CLASS);
      m.visitCode();
      m.loadThis();
      m.getField(JavaType.getObjectType(className), "bcl", JavaType.getObjectType(ReloaderClasses.RELOADER));
      m.returnValue();
      m.endMethod();
    }

    //
    // public Class defineRebelClass(String name, byte[] data) {
    //   if (name.lastIndexOf('.') != -1) {
    //     String pkgName = name.substring(0, name.lastIndexOf('.'));
    //     if (getPackage(pkgName) == null) {
    //       definePackage(pkgName, null, null, null, null, null, null, null);
    //     }
    //   }
    //   return defineClass(name, data, 0, data.length);
    // }

    {
      // `super.visitMethod` also skips this class's override, so the generated body is not wrapped
      // in `ClassLoaderAdapter2`.
      MethodVisitor mw = super.visitMethod(ACC_PUBLIC, "defineRebelClass", "(Ljava/lang/String;[B)Ljava/lang/Class;", null, null);
      mw.visitCode();
      mw.visitVarInsn(ALOAD, 1);
      mw.visitIntInsn(BIPUSH, 46);
      mw.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "lastIndexOf", "(I)I");
      mw.visitInsn(ICONST_M1);
      Label label1 = new Label();
      // Names without a dot jump straight to `defineClass`, so "Foo" defines no package while
      // "a.b.Foo" gives pkgName "a.b".
      mw.visitJumpInsn(IF_ICMPEQ, label1);
      mw.visitVarInsn(ALOAD, 1);
      mw.visitInsn(ICONST_0);
      mw.visitVarInsn(ALOAD, 1);
      mw.visitIntInsn(BIPUSH, 46);
      mw.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "lastIndexOf", "(I)I");
      mw.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "substring", "(II)Ljava/lang/String;");
      // Slot 3 holds pkgName, because slots 1 and 2 are the name and data parameters.
      mw.visitVarInsn(ASTORE, 3);
      mw.visitVarInsn(ALOAD, 0);
      mw.visitVarInsn(ALOAD, 3);
      mw.visitMethodInsn(INVOKEVIRTUAL, className, "getPackage", "(Ljava/lang/String;)Ljava/lang/Package;");
      // An existing package skips `definePackage`, so each package is defined only once per
      // loader.
      mw.visitJumpInsn(IFNONNULL, label1);
      mw.visitVarInsn(ALOAD, 0);
      mw.visitVarInsn(ALOAD, 3);
      mw.visitInsn(ACONST_NULL);
      mw.visitInsn(ACONST_NULL);
      mw.visitInsn(ACONST_NULL);
      mw.visitInsn(ACONST_NULL);
      mw.visitInsn(ACONST_NULL);
      mw.visitInsn(ACONST_NULL);
      mw.visitInsn(ACONST_NULL);
      mw.visitMethodInsn(INVOKEVIRTUAL, className, "definePackage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;)Ljava/lang/Package;");
      // The returned `Package` is discarded so that both paths reach label1 with an empty stack.
      mw.visitInsn(POP);
      mw.visitLabel(label1);
      mw.visitVarInsn(ALOAD, 0);
      mw.visitVarInsn(ALOAD, 1);
      mw.visitVarInsn(ALOAD, 2);
      mw.visitInsn(ICONST_0);
      mw.visitVarInsn(ALOAD, 2);
      mw.visitInsn(ARRAYLENGTH);
      mw.visitMethodInsn(INVOKEVIRTUAL, className, "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
      mw.visitInsn(ARETURN);
      mw.visitMaxs(0, 0);
      mw.visitEnd();
    }

    //
    // getClassResource through the visited loader's own findResource(String): JBoss's
    // org.jboss.mx.loading.RepositoryClassLoader, OC4J's PolicyClassLoader

    ClassResourceEmitter.emitGetClassResource(this.cv, className, "findResource", "(Ljava/lang/String;)Ljava/net/URL;");
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The match is by name only, so an existing `findClass` with any descriptor stops the
    // generated one.
    if ("findClass".equals(name)) {
      hasFindClass = true;
    }
    // Every method, including findClass, is routed through ClassLoaderAdapter2.
    return new ClassLoaderAdapter2(super.visitMethod(access, name, desc, signature, exceptions), className, name, desc);
  }

  public void visitEnd() {
    // The generated method is written to `this.cv` directly, so it is not wrapped in
    // `ClassLoaderAdapter2`.
    if (!hasFindClass) {
      // protected Class findClass(String name) throws ClassNotFoundException {
      //   if (bcl != null) {
      //     synchronized (this) {
      //       Class c = bcl.loadReloadableClass(name);
      //       if (c != null) {
      //         return c;
      //       }
      //     }
      //   }
      //   return super.findClass(name);
      // }

      CodeBuilder m = new CodeBuilder(this.cv.visitMethod(ACC_PROTECTED, "findClass", "(Ljava/lang/String;)Ljava/lang/Class;", null, new String[] {"java/lang/ClassNotFoundException"}), ACC_PROTECTED, "(Ljava/lang/String;)Ljava/lang/Class;");
      m.visitCode();
      {
        Label l0 = new Label();
        Label l1 = new Label();
        Label l2 = new Label();
        // These three catch-all ranges send exceptions from the call, from the unlock, and from
        // the handler itself to l2, so the monitor is released on every exceptional exit.
        m.visitTryCatchBlock(l0, l1, l2, null);
        Label l3 = new Label();
        Label l4 = new Label();
        m.visitTryCatchBlock(l3, l4, l2, null);
        Label l5 = new Label();
        m.visitTryCatchBlock(l2, l5, l2, null);
        m.visitVarInsn(ALOAD, 0);
        m.visitFieldInsn(GETFIELD, className, "bcl", "L" + ReloaderClasses.RELOADER + ";");
        Label l6 = new Label();
        m.visitJumpInsn(IFNULL, l6);
        m.visitVarInsn(ALOAD, 0);
        m.visitInsn(DUP);
        // The locked object is kept in slot 2, so every `MONITOREXIT` releases exactly what was
        // entered.
        m.visitVarInsn(ASTORE, 2);
        m.visitInsn(MONITORENTER);

        // synchronized (this) {
        m.visitLabel(l0);
        m.visitLineNumber(11, l0);
        m.visitVarInsn(ALOAD, 0);
        m.visitFieldInsn(GETFIELD, className, "bcl", "L" + ReloaderClasses.RELOADER + ";");
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(INVOKEVIRTUAL, ReloaderClasses.RELOADER, "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        // A null result jumps to l3, which releases the lock and goes on to the superclass lookup.
        m.visitVarInsn(ASTORE, 3);
        m.visitVarInsn(ALOAD, 3);
        m.visitJumpInsn(IFNULL, l3);
        m.visitVarInsn(ALOAD, 3);
        // The class stays on the stack while the monitor is released, so it can still be returned
        // afterwards.
        m.visitVarInsn(ALOAD, 2);
        m.visitInsn(MONITOREXIT);
        m.visitLabel(l1);
        // return c;
        m.visitInsn(ARETURN);
        m.visitLabel(l3);
        m.visitLineNumber(10, l3);
        m.visitVarInsn(ALOAD, 2);
        m.visitInsn(MONITOREXIT);
        m.visitLabel(l4);
        m.visitJumpInsn(GOTO, l6);

        // release the monitor and rethrow on any exception
        m.visitLabel(l2);
        m.visitVarInsn(ALOAD, 2);
        m.visitInsn(MONITOREXIT);
        m.visitLabel(l5);
        m.visitInsn(ATHROW);

        // return super.findClass(name);
        m.visitLabel(l6);
        m.visitLineNumber(17, l6);
        m.visitVarInsn(ALOAD, 0);
        m.visitVarInsn(ALOAD, 1);
        // The call names `java/lang/ClassLoader` directly rather than the visited class's
        // superclass.
        m.visitMethodInsn(INVOKESPECIAL, "java/lang/ClassLoader", "findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        m.visitInsn(ARETURN);
      }

      m.returnValue();
      m.visitMaxs(0, 0);
      m.visitEnd();
    }
    // Called last so the generated `findClass` is added before the class is closed.
    super.visitEnd();
  }

  /**
   * Shared by all adapter instances, so the interface is looked up only once.
   */
  private static Class classResourceSourceClass;

  /**
   * A missing class becomes `NoClassDefFoundError`, so it can be used inside the expression that
   * caches the field.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
