/*
 * Injects code into selected methods of a visited class loader so that class and resource lookups
 * go first to a runtime object kept in that loader's field bcl. In findClass, while bcl is set,
 * the injected code locks the loader and returns a class it has already loaded or one that bcl can
 * load. Otherwise the original body runs. In getResourceLocally, a URL from bcl is returned early
 * when it is non-null. In constructors, code put before each return creates bcl with the loader
 * itself when the field is still null.
 */
package com.talnolio.javarebel;

public final class ReloadingDelegationAdapter extends MethodAdapter implements Opcodes {
  private final String ownerName;
  private final String methodName;
  private final String methodDescriptor;

  public ReloadingDelegationAdapter(MethodVisitor mv, String ownerName, String methodName, String methodDesc) {
    super(mv);
    this.ownerName = ownerName;
    this.methodName = methodName;
    this.methodDescriptor = methodDesc;
  }

  /**
   * Resolved on first use and then cached, so each emitter builds descriptors from the same Class
   * objects.
   */
  private static Class rebelRuntimeClass;
  private static Class classResourceSourceClass;

  public final void addReloadingDelegation() {
    super.addReloadingDelegation();
    if (methodName.equals("findClass") && methodDescriptor.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
      // When bcl is set, look the class up under the loader's monitor and
      // return it if already loaded or loadable through bcl.
      MethodVisitor mw = mv;
      String internalName = ownerName;
      Label tryStart = new Label();
      Label tryEnd = new Label();
      Label handler = new Label();
      // All three blocks catch any throwable and share one handler, which also covers itself, so
      // the monitor is released on every exit path.
      mw.visitTryCatchBlock(tryStart, tryEnd, handler, null);
      Label notFoundStart = new Label();
      Label notFoundEnd = new Label();
      mw.visitTryCatchBlock(notFoundStart, notFoundEnd, handler, null);
      Label handlerEnd = new Label();
      mw.visitTryCatchBlock(handler, handlerEnd, handler, null);
      mw.visitLabel(new Label());
      mw.visitVarInsn(0x19, 0);
      mw.visitFieldInsn(0xb4, internalName, "bcl", "L" + JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass) + ";");
      Label done = new Label();
      mw.visitJumpInsn(0xc6, done);
      mw.visitLabel(new Label());
      mw.visitVarInsn(0x19, 0);
      mw.visitInsn(0x59);
      // The loader is kept in local slot 2 so that every later monitor exit uses the same object
      // that was locked.
      mw.visitVarInsn(0x3a, 2);
      // monitorenter
      mw.visitInsn(0xc2);
      mw.visitLabel(tryStart);
      mw.visitVarInsn(0x19, 0);
      mw.visitVarInsn(0x19, 1);
      mw.visitMethodInsn(0xb6, internalName, "findLoadedClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      // The result is duplicated so that one copy can be tested for null and the other returned.
      // When it is null, the pop at notLoaded discards the spare copy.
      mw.visitInsn(0x59);
      Label notLoaded = new Label();
      mw.visitJumpInsn(0xc6, notLoaded);
      mw.visitVarInsn(0x19, 2);
      // monitorexit
      mw.visitInsn(0xc3);
      mw.visitInsn(0xb0);
      mw.visitLabel(notLoaded);
      mw.visitInsn(0x57);
      mw.visitVarInsn(0x19, 0);
      mw.visitFieldInsn(0xb4, internalName, "bcl", "L" + JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass) + ";");
      mw.visitVarInsn(0x19, 1);
      mw.visitMethodInsn(0xb6, JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      mw.visitVarInsn(0x3a, 3);
      mw.visitLabel(new Label());
      mw.visitVarInsn(0x19, 3);
      // A null from loadReloadableClass goes to notFoundStart, which releases the lock and jumps
      // to done, so the original findClass body handles the name.
      mw.visitJumpInsn(0xc6, notFoundStart);
      mw.visitLabel(new Label());
      mw.visitVarInsn(0x19, 3);
      mw.visitVarInsn(0x19, 2);
      mw.visitInsn(0xc3);
      mw.visitLabel(tryEnd);
      mw.visitInsn(0xb0);
      mw.visitLabel(notFoundStart);
      mw.visitVarInsn(0x19, 2);
      mw.visitInsn(0xc3);
      mw.visitLabel(notFoundEnd);
      mw.visitJumpInsn(0xa7, done);
      // If the guarded code throws, the handler releases the monitor and rethrows the same
      // throwable.
      mw.visitLabel(handler);
      mw.visitVarInsn(0x19, 2);
      mw.visitInsn(0xc3);
      mw.visitLabel(handlerEnd);
      mw.visitInsn(0xbf);
      mw.visitLabel(done);
    }
    if (methodName.equals("getResourceLocally") && methodDescriptor.equals("(Ljava/lang/String;)Ljava/net/URL;")) {
      // Return the reloadable class URL from bcl if it has one
      MethodVisitor mw = mv;
      mw.visitVarInsn(0x19, 0);
      mw.visitFieldInsn(0xb4, ownerName, "bcl", JavaType.getDescriptor(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass));
      Label notFound = new Label();
      // If bcl is null, the original getResourceLocally body runs.
      mw.visitJumpInsn(0xc6, notFound);
      mw.visitVarInsn(0x19, 0);
      mw.visitFieldInsn(0xb4, ownerName, "bcl", JavaType.getDescriptor(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass));
      mw.visitVarInsn(0x19, 1);
      mw.visitMethodInsn(0xb6, JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass), "getReloadableClassURL", "(Ljava/lang/String;)Ljava/net/URL;");
      // The URL is kept in slot 2 so that it can be tested for null and then returned.
      mw.visitVarInsn(0x3a, 2);
      mw.visitVarInsn(0x19, 2);
      mw.visitJumpInsn(0xc6, notFound);
      mw.visitVarInsn(0x19, 2);
      mw.visitInsn(0xb0);
      mw.visitLabel(notFound);
    }
  }

  public final void emitInstruction(int opcode) {
    // Only return instructions inside constructors are replaced, so a constructor with several
    // returns gets this block before each of them. Every other opcode passes through unchanged.
    if (methodName.equals("<init>") && opcode == 0xb1) {
      // Initialize bcl before the constructor returns if it is still null
      MethodVisitor mw = mv;
      String internalName = ownerName;
      mw.visitVarInsn(0x19, 0);
      mw.visitFieldInsn(0xb4, internalName, "bcl", "L" + JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass) + ";");
      Label initialized = new Label();
      // A non-null bcl skips creation, so a value already set by the constructor is kept.
      mw.visitJumpInsn(0xc7, initialized);
      mw.visitVarInsn(0x19, 0);
      mw.visitTypeInsn(0xbb, JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass));
      mw.visitInsn(0x59);
      mw.visitVarInsn(0x19, 0);
      mw.visitVarInsn(0x19, 0);
      // The loader itself is passed as both the ClassLoader and the ClassResourceSource argument.
      mw.visitMethodInsn(0xb7, JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass), "<init>", "(Ljava/lang/ClassLoader;L" + JavaType.getInternalName(classResourceSourceClass==null?(classResourceSourceClass=classForName("org.zeroturnaround.javarebel.ClassResourceSource")):classResourceSourceClass) + ";)V");
      mw.visitFieldInsn(0xb5, internalName, "bcl", "L" + JavaType.getInternalName(rebelRuntimeClass==null?(rebelRuntimeClass=classForName("com.talnolio.javarebel.P")):rebelRuntimeClass) + ";");
      mw.visitLabel(initialized);
      mw.visitInsn(0xb1);
    } else super.emitInstruction(opcode);
  }

  /**
   * A runtime class that cannot be found becomes a NoClassDefFoundError when bytecode is
   * generated.
   */
  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
