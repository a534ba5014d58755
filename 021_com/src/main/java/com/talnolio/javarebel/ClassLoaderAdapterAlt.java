/*
 * Rewrites a class-loader class as it streams through the visitor. It adds two interfaces, a
 * private bcl field with a synthetic getRebelRuntime getter, a public defineRebelClass(String,
 * byte[]) method and whatever BytecodeEmitHelper.emitFindResourceOverride writes. Every original
 * method is passed on wrapped in a FindClassInjector. visitClass must run first because it records
 * className, which visitMethod and visitEnd both use. visitEnd then adds a findClass(String) only
 * when the class declared none.
 */
package com.talnolio.javarebel;

public final class ClassLoaderAdapterAlt extends ClassAdapter
  implements Opcodes
{
  /**
   * Internal name of the class being rewritten, set in visitClass; the generated bytecode uses it
   * as the owner for bcl and for the loader methods it invokes on this.
   */
  private String className;
  /**
   * Set by visitMethod when any method named findClass passes through, whatever its descriptor;
   * visitEnd reads it.
   */
  private boolean hasFindClass = false;

  public ClassLoaderAdapterAlt(ClassVisitor delegate) {
    super(delegate);
  }

  public final void visitClass(int access, int version, String name, String signature, String superClass, String[] interfaces)
  {
    this.className = name;

    // The two added interfaces take slots 0 and 1, and the original ones are shifted after them;
    // with no original interfaces the array has length 2.
    String[] newIfaces = new String[interfaces.length + 2];
    newIfaces[0] = JavaType.getInternalName(runtimeClassCache == null ? (runtimeClassCache = classForName("com.talnolio.javarebel.bG")) : runtimeClassCache);
    newIfaces[1] = JavaType.getInternalName(resourceSourceClassCache == null ? (resourceSourceClassCache = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : resourceSourceClassCache);
    System.arraycopy(interfaces, 0, newIfaces, 2, interfaces.length);

    // The header is forwarded before any member is emitted, so the delegate sees the class before
    // the new field and methods.
    super.visitClass(access, version, name, signature, superClass, newIfaces);

    // Access 2 is ACC_PRIVATE and no initial value is given, so bcl starts out null in every
    // instance.
    super.visitField(2, "bcl", JavaType.getDescriptor(reloaderClassCache == null ? (reloaderClassCache = classForName("com.talnolio.javarebel.P")) : reloaderClassCache), null, null);

    // getRebelRuntime() returns the bcl field
    CodeBuilder mg = new CodeBuilder(cv.visitMethod(4097, "getRebelRuntime", ReloaderClasses.RELOADER_CLASS, null, null), 4097, ReloaderClasses.RELOADER_CLASS);
    // Access 4097 is ACC_PUBLIC | ACC_SYNTHETIC. The method is requested from cv directly, so it
    // bypasses this adapter's visitMethod and is neither wrapped nor counted as a findClass.
    mg.visitCode();
    mg.loadThis();
    mg.getField(JavaType.getObjectType(className), "bcl", JavaType.getType(reloaderClassCache == null ? (reloaderClassCache = classForName("com.talnolio.javarebel.P")) : reloaderClassCache));
    mg.returnValue();
    mg.finishMethod();

    // defineRebelClass(String, byte[]) defines the package when it is missing, then the class
    MethodVisitor mw = super.visitMethod(1, "defineRebelClass", "(Ljava/lang/String;[B)Ljava/lang/Class;", null, null);
    // super.visitMethod reaches ClassAdapter, not the override below, so defineRebelClass is also
    // left unwrapped. Local 1 is the name and local 2 the bytes.
    mw.visitCode();
    mw.visitVarInsn(25, 1);
    mw.visitIntInsn(16, 46);
    mw.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");

    // lastIndexOf returns -1 when the character is absent; ICONST_M1 and IF_ICMPEQ (159) then jump
    // straight to defining the class, so a name without a package skips package handling.
    mw.visitInsn(2);

    Label noPackage = new Label();
    mw.visitJumpInsn(159, noPackage);

    mw.visitVarInsn(25, 1);
    mw.visitInsn(3);
    mw.visitVarInsn(25, 1);
    mw.visitIntInsn(16, 46);

    mw.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
    mw.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
    // Local 3 now holds the prefix before the last occurrence of that character, which is the
    // package name.
    mw.visitVarInsn(58, 3);

    mw.visitVarInsn(25, 0);
    mw.visitVarInsn(25, 3);
    mw.visitMethodInsn(182, className, "getPackage", "(Ljava/lang/String;)Ljava/lang/Package;");

    // IFNONNULL (199): when getPackage already finds the package, definePackage is skipped, so the
    // same package is not defined twice.
    mw.visitJumpInsn(199, noPackage);

    mw.visitVarInsn(25, 0);

    mw.visitVarInsn(25, 3);
    // Seven ACONST_NULL fill every definePackage argument after the name, so spec, implementation
    // and seal data are all null.
    mw.visitInsn(1);
    mw.visitInsn(1);
    mw.visitInsn(1);
    mw.visitInsn(1);
    mw.visitInsn(1);
    mw.visitInsn(1);
    mw.visitInsn(1);

    mw.visitMethodInsn(182, className, "definePackage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;)Ljava/lang/Package;");
    // POP discards the Package returned by definePackage, so the stack is empty at the join label.
    mw.visitInsn(87);

    mw.visitLabel(noPackage);

    mw.visitVarInsn(25, 0);
    mw.visitVarInsn(25, 1);
    mw.visitVarInsn(25, 2);
    // ICONST_0 is the offset and ARRAYLENGTH gives the length, so defineClass uses the whole
    // array; ARETURN (176) then returns the new Class.
    mw.visitInsn(3);
    mw.visitVarInsn(25, 2);

    mw.visitInsn(190);
    mw.visitMethodInsn(182, className, "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");

    mw.visitInsn(176);
    mw.visitMaxs(0, 0);
    mw.visitEnd();

    // Emitted from inside visitClass, so it is written right after defineRebelClass and before any
    // original member.
    BytecodeEmitHelper.emitFindResourceOverride(cv);
  }

  public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if ("findClass".equals(name)) {
      this.hasFindClass = true;
    }
    // Every original method, findClass included, is wrapped using the class name and the method's
    // own name and descriptor.
    return new FindClassInjector(super.visitMethod(access, name, desc, signature, exceptions), className, name, desc);
  }

  public final void visitEnd() {
    // Access 4 is ACC_PROTECTED, matching ClassLoader.findClass, and the method declares
    // ClassNotFoundException.
    if (!this.hasFindClass) {
      // findClass(String) asks bcl first while holding the loader's monitor, then falls back to ClassLoader.findClass
      CodeBuilder mg = new CodeBuilder(cv.visitMethod(4, "findClass", "(Ljava/lang/String;)Ljava/lang/Class;", null, 
        new String[] { "java/lang/ClassNotFoundException" }), 4, "(Ljava/lang/String;)Ljava/lang/Class;");
      mg.visitCode();

      Label tryStart = new Label();
      Label tryEnd = new Label();
      Label catchStart = new Label();
      // Three handlers with a null type catch any throwable. The first two cover the regions where
      // the monitor is held, and the third covers the handler itself, so the monitor is released
      // on every exit, as javac does for synchronized blocks.
      mg.visitTryCatchBlock(tryStart, tryEnd, catchStart, null);
      Label tryStart2 = new Label();
      Label tryEnd2 = new Label();
      mg.visitTryCatchBlock(tryStart2, tryEnd2, catchStart, null);
      Label tryEnd3 = new Label();
      mg.visitTryCatchBlock(catchStart, tryEnd3, catchStart, null);
      mg.visitVarInsn(25, 0);
      mg.visitFieldInsn(180, className, "bcl", new StringBuffer().append("L").append(JavaType.getInternalName(reloaderClassCache == null ? (reloaderClassCache = classForName("com.talnolio.javarebel.P")) : reloaderClassCache)).append(";").toString());
      Label useLocalFindClass = new Label();

      // IFNULL (198): when bcl is null no monitor is taken and control goes straight to
      // ClassLoader.findClass.
      mg.visitJumpInsn(198, useLocalFindClass);
      mg.visitVarInsn(25, 0);
      mg.visitInsn(89);
      // DUP and ASTORE keep this in local 2, so every MONITOREXIT (195) below releases the same
      // object that MONITORENTER (194) locks.
      mg.visitVarInsn(58, 2);

      mg.visitInsn(194);

      mg.visitLabel(tryStart);
      mg.emitLabeled(11, tryStart);

      mg.visitVarInsn(25, 0);
      mg.visitFieldInsn(180, className, "bcl", new StringBuffer().append("L").append(JavaType.getInternalName(reloaderClassCache == null ? (reloaderClassCache = classForName("com.talnolio.javarebel.P")) : reloaderClassCache)).append(";").toString());
      mg.visitVarInsn(25, 1);
      mg.visitMethodInsn(182, JavaType.getInternalName(reloaderClassCache == null ? (reloaderClassCache = classForName("com.talnolio.javarebel.P")) : reloaderClassCache), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      // The result of bcl.loadReloadableClass(name) is kept in local 3; a null result means bcl
      // supplied no class for this name.
      mg.visitVarInsn(58, 3);

      mg.visitVarInsn(25, 3);
      mg.visitJumpInsn(198, tryStart2);
      // When the result is non-null, the lock is released and the class is returned.
      mg.visitVarInsn(25, 3);

      mg.visitVarInsn(25, 2);
      mg.visitInsn(195);
      mg.visitLabel(tryEnd);
      mg.visitInsn(176);

      mg.visitLabel(tryStart2);
      mg.emitLabeled(10, tryStart2);

      // When the result is null, the lock is released and control falls back to
      // ClassLoader.findClass.
      mg.visitVarInsn(25, 2);
      mg.visitInsn(195);
      mg.visitLabel(tryEnd2);
      mg.visitJumpInsn(167, useLocalFindClass);

      mg.visitLabel(catchStart);
      // Any throwable from the locked region lands here; the lock is released and the throwable is
      // rethrown with ATHROW (191).
      mg.visitVarInsn(25, 2);
      mg.visitInsn(195);
      mg.visitLabel(tryEnd3);
      mg.visitInsn(191);

      mg.visitLabel(useLocalFindClass);
      mg.emitLabeled(17, useLocalFindClass);
      mg.visitVarInsn(25, 0);

      mg.visitVarInsn(25, 1);
      // INVOKESPECIAL (183) calls ClassLoader.findClass non-virtually, so this generated override
      // is not re-entered.
      mg.visitMethodInsn(183, "java/lang/ClassLoader", "findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      mg.visitInsn(176);
      mg.returnValue();
      mg.visitMaxs(0, 0);
      mg.visitEnd();
    }
    super.visitEnd();
  }

  /**
   * Resolves a class through Class.forName and turns ClassNotFoundException into
   * NoClassDefFoundError, so the emitting code needs no checked handling.
   */
  private static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Lazily filled caches for classes referenced by the generated code; each one is set by the
   * first use that finds it null.
   */
  private static Class runtimeClassCache;

  private static Class resourceSourceClassCache;
  private static Class reloaderClassCache;
}
