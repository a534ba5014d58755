package com.talnolio.javarebel;

/**
 * Rewrites a class so it carries the extra interfaces, the private "bcl" field, the
 * getRebelRuntime accessor, defineRebelClass, a getClassResource on the loader's own findResource
 * and, if absent, findClass.
 */
public final class RebelClassAdapter2 extends ClassAdapter implements Opcodes {

  private boolean hasFindClass = false;

  private String className;

  public RebelClassAdapter2(ClassVisitor cv) {
    super(cv);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] declaredInterfaces) {
    this.className = name;

    // declaredInterfaces must be non-null. The two added interfaces take slots 0 and 1 and the
    // declared ones shift up by two, so 3 declared interfaces give 5.
    String[] interfaces = new String[declaredInterfaces.length + 2];
    interfaces[0] = ReloaderClasses.RUNTIME_HOST;
    interfaces[1] = JavaType.getInternalName(classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass);
    System.arraycopy(declaredInterfaces, 0, interfaces, 2, declaredInterfaces.length);

    super.visit(version, access, name, signature, superName, interfaces);

    // Access 2 is private. The field gets no initial value, so it stays null until something
    // assigns it; the generated findClass checks for that.
    super.visitField(2, "bcl", "L" + ReloaderClasses.RELOADER + ";", null, null);

    //
    // Synthetic accessor:
    // getRebelRuntime() {
    //   return bcl;
    // }

    CodeBuilder m;
    {
      // Access 4097 is public plus synthetic, and the same value is passed to CodeBuilder so it
      // matches the declared method.
      m = new CodeBuilder(this.cv.visitMethod(4097, "getRebelRuntime", ReloaderClasses.RELOADER_CLASS, null, null), 4097, ReloaderClasses.RELOADER_CLASS);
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
      MethodVisitor mw = super.visitMethod(1, "defineRebelClass", "(Ljava/lang/String;[B)Ljava/lang/Class;", null, null);
      mw.visitCode();
      mw.visitVarInsn(25, 1);
      // 46 is the char '.', passed to lastIndexOf(int).
      mw.visitIntInsn(16, 46);
      mw.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
      mw.visitInsn(2);
      Label label1 = new Label();
      // When lastIndexOf returns -1, as for "Foo", the name has no package, so both package steps
      // are skipped.
      mw.visitJumpInsn(159, label1);
      mw.visitVarInsn(25, 1);
      mw.visitInsn(3);
      mw.visitVarInsn(25, 1);
      mw.visitIntInsn(16, 46);
      mw.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
      // substring(0, lastIndexOf('.')) keeps the package part: "a.b.C" gives "a.b", which is kept
      // in local 3.
      mw.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
      mw.visitVarInsn(58, 3);
      mw.visitVarInsn(25, 0);
      mw.visitVarInsn(25, 3);
      mw.visitMethodInsn(182, className, "getPackage", "(Ljava/lang/String;)Ljava/lang/Package;");
      // An existing Package is left alone, so each package is defined at most once by this path.
      mw.visitJumpInsn(199, label1);
      mw.visitVarInsn(25, 0);
      mw.visitVarInsn(25, 3);
      // definePackage takes the name plus seven more arguments, all passed as null here.
      mw.visitInsn(1);
      mw.visitInsn(1);
      mw.visitInsn(1);
      mw.visitInsn(1);
      mw.visitInsn(1);
      mw.visitInsn(1);
      mw.visitInsn(1);
      mw.visitMethodInsn(182, className, "definePackage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;)Ljava/lang/Package;");
      // The Package returned by definePackage is not used and is popped to keep the stack
      // balanced.
      mw.visitInsn(87);
      // The package is defined before defineClass so the new class already has a Package.
      mw.visitLabel(label1);
      mw.visitVarInsn(25, 0);
      mw.visitVarInsn(25, 1);
      mw.visitVarInsn(25, 2);
      // Offset 0 and data.length pass the whole array to defineClass.
      mw.visitInsn(3);
      mw.visitVarInsn(25, 2);
      mw.visitInsn(190);
      mw.visitMethodInsn(182, className, "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
      mw.visitInsn(176);
      mw.visitMaxs(0, 0);
      mw.visitEnd();
    }

    //
    // getClassResource through the visited loader's own findResource(String): JBoss's
    // org.jboss.mx.loading.RepositoryClassLoader, OC4J's PolicyClassLoader

    ClassResourceEmitter.emitGetClassResource(this.cv, className, "findResource", "(Ljava/lang/String;)Ljava/net/URL;");
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Matches by name only, so a findClass with any descriptor stops the default one from being
    // added.
    if ("findClass".equals(name)) {
      hasFindClass = true;
    }
    // Every method, including findClass, is routed through ClassLoaderAdapter2.
    return new ClassLoaderAdapter2(super.visitMethod(access, name, desc, signature, exceptions), className, name, desc);
  }

  public void visitEnd() {
    // The method has to be added before super.visitEnd(), which closes the class.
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

      CodeBuilder m = new CodeBuilder(this.cv.visitMethod(4, "findClass", "(Ljava/lang/String;)Ljava/lang/Class;", null, new String[] {"java/lang/ClassNotFoundException"}), 4, "(Ljava/lang/String;)Ljava/lang/Class;");
      m.visitCode();
      {
        Label l0 = new Label();
        Label l1 = new Label();
        Label l2 = new Label();
        // All three regions share catch-all handler l2. The handler covers its own range up to l5,
        // so a failing monitorexit is retried rather than escaping with the monitor still held.
        m.visitTryCatchBlock(l0, l1, l2, null);
        Label l3 = new Label();
        Label l4 = new Label();
        m.visitTryCatchBlock(l3, l4, l2, null);
        Label l5 = new Label();
        m.visitTryCatchBlock(l2, l5, l2, null);
        m.visitVarInsn(25, 0);
        m.visitFieldInsn(180, className, "bcl", "L" + ReloaderClasses.RELOADER + ";");
        Label l6 = new Label();
        // When bcl is null, the lock is skipped and control goes straight to super.findClass.
        m.visitJumpInsn(198, l6);
        m.visitVarInsn(25, 0);
        m.visitInsn(89);
        // Local 2 keeps the object that was locked, so every monitorexit releases that same
        // reference.
        m.visitVarInsn(58, 2);
        m.visitInsn(194);

        // synchronized (this) {
        m.visitLabel(l0);
        m.visitLineNumber(11, l0);
        m.visitVarInsn(25, 0);
        m.visitFieldInsn(180, className, "bcl", "L" + ReloaderClasses.RELOADER + ";");
        m.visitVarInsn(25, 1);
        m.visitMethodInsn(182, ReloaderClasses.RELOADER, "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        m.visitVarInsn(58, 3);
        m.visitVarInsn(25, 3);
        // A null result releases the monitor at l3 and falls through to super.findClass.
        m.visitJumpInsn(198, l3);
        m.visitVarInsn(25, 3);
        m.visitVarInsn(25, 2);
        // The monitor is released before c is returned.
        m.visitInsn(195);
        m.visitLabel(l1);
        // return c;
        m.visitInsn(176);
        m.visitLabel(l3);
        m.visitLineNumber(10, l3);
        m.visitVarInsn(25, 2);
        m.visitInsn(195);
        m.visitLabel(l4);
        m.visitJumpInsn(167, l6);

        // release the monitor and rethrow on any exception
        m.visitLabel(l2);
        m.visitVarInsn(25, 2);
        m.visitInsn(195);
        m.visitLabel(l5);
        m.visitInsn(191);

        // return super.findClass(name);
        m.visitLabel(l6);
        m.visitLineNumber(17, l6);
        m.visitVarInsn(25, 0);
        m.visitVarInsn(25, 1);
        m.visitMethodInsn(183, "java/lang/ClassLoader", "findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
        m.visitInsn(176);
      }

      m.returnValue();
      m.visitMaxs(0, 0);
      m.visitEnd();
    }
    super.visitEnd();
  }

  private static Class classResourceSourceClass;

  private static Class classForName(String name) {
    // Failures surface as NoClassDefFoundError. Each class is resolved once and then cached in the
    // static fields above.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
