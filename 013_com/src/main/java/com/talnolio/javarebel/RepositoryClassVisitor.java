/*
 * Rewrites a class loader as it streams through, like ClassLoaderVisitor but with a findResource
 * gateway declared on RepositoryClassLoader. visit adds the interfaces, the bcl field,
 * getRebelRuntime and defineRebelClass. visitMethod wraps each declared method in a
 * ClassLoaderInstrumenter and notes whether findClass is among them. visitEnd then generates a
 * findClass when none was seen; it consults bcl under this loader's lock before falling back to
 * ClassLoader.findClass. visit must come first because every generator reads className.
 */
package com.talnolio.javarebel;

public class RepositoryClassVisitor extends ForwardingClassVisitor implements Opcodes {

  private String className;

  /**
   * Set by visitMethod when the input declares findClass under any descriptor, and read only in
   * visitEnd.
   */
  private boolean findClassGenerated = false;

  public RepositoryClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  public void visit(int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {

    className = name;
    // interfaces must be non-null. The two added names fill slots 0 and 1, and the originals start
    // at slot 2.
    String[] newInterfaces = new String[interfaces.length + 2];
    newInterfaces[0] = TypeDescriptor.getInternalName(rebelClass == null ? (rebelClass = classForName("com.talnolio.javarebel.RebelHost")) : rebelClass);
    newInterfaces[1] = TypeDescriptor.getInternalName(resourceSourceClass == null ? (resourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : resourceSourceClass);
    System.arraycopy(interfaces, 0, newInterfaces, 2, interfaces.length);

    super.visit(version, access, name, signature, superName, newInterfaces);

    // add private field holding the runtime
    super.visitField(2, "bcl",
        TypeDescriptor.getDescriptor(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.RebelRuntime")) : runtimeClass), null, null);

    // These generators call super or delegate directly, so visitMethod neither wraps nor counts
    // their output.
    addGetRebelRuntimeMethod();
    addDefineRebelClassMethod();

    // add findResource gateway
    ClassBytecodeHelper.emitGetClassResource(delegate, "org/jboss/mx/loading/RepositoryClassLoader", "findResource", "(Ljava/lang/String;)Ljava/net/URL;");
  }

  /**
   * Generates defineRebelClass(name, bytes): defines the package of the class
   * first when it has one that is not defined yet, then calls defineClass.
   */
  private void addDefineRebelClassMethod() {
    MethodVisitor mv = super.visitMethod(1, "defineRebelClass", "(Ljava/lang/String;[B)Ljava/lang/Class;", null, null);
    mv.visitCode();
    // No lastIndexOf match jumps to l0 and skips the package step. Otherwise substring(0, index)
    // is stored in local slot 3.
    mv.visitVarInsn(25, 1);
    mv.visitIntInsn(16, 46);
    mv.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
    mv.visitInsn(2);
    Label l0 = new Label();
    mv.visitJumpInsn(159, l0);
    mv.visitVarInsn(25, 1);
    mv.visitInsn(3);
    mv.visitVarInsn(25, 1);
    mv.visitIntInsn(16, 46);
    mv.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
    mv.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
    mv.visitVarInsn(58, 3);

    // A non-null getPackage result skips to l0. Otherwise definePackage receives the prefix plus
    // seven pushed values for its remaining parameters.
    mv.visitVarInsn(25, 0);
    mv.visitVarInsn(25, 3);
    mv.visitMethodInsn(182, className, "getPackage", "(Ljava/lang/String;)Ljava/lang/Package;");
    mv.visitJumpInsn(199, l0);
    mv.visitVarInsn(25, 0);
    mv.visitVarInsn(25, 3);
    mv.visitInsn(1);
    mv.visitInsn(1);
    mv.visitInsn(1);
    mv.visitInsn(1);
    mv.visitInsn(1);
    mv.visitInsn(1);
    mv.visitInsn(1);
    mv.visitMethodInsn(182, className, "definePackage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;)Ljava/lang/Package;");
    // Drops the definePackage result so all paths reach l0 with an empty stack.
    mv.visitInsn(87);
    mv.visitLabel(l0);

    // Passes the whole array, so 10 bytes become defineClass(name, bytes, 0, 10).
    mv.visitVarInsn(25, 0);
    mv.visitVarInsn(25, 1);
    mv.visitVarInsn(25, 2);
    mv.visitInsn(3);
    mv.visitVarInsn(25, 2);
    mv.visitInsn(190);
    mv.visitMethodInsn(182, className, "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
    mv.visitInsn(176);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Generates getRebelRuntime() returning the bcl field.
   */
  private void addGetRebelRuntimeMethod() {
    MethodVisitor mg = delegate.visitMethod(4097, "getRebelRuntime", ReflectionUtils.noArgsBsDescriptor, null, null);
    CodeEmitter h = new CodeEmitter(mg, 4097, "getRebelRuntime", ReflectionUtils.noArgsBsDescriptor);
    h.visitCode();
    h.loadThis();
    h.getField(TypeDescriptor.getObjectType(className), "bcl", TypeDescriptor.getType(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.RebelRuntime")) : runtimeClass));
    h.returnValue();
    h.endMethod();
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Matches by name only, so a findClass with any descriptor also stops the generated one.
    if ("findClass".equals(name)) {
      findClassGenerated = true;
    }
    return new ClassLoaderInstrumenter(super.visitMethod(access, name, desc, signature, exceptions), className, name, desc);
  }

  public void visitEnd() {
    // The generated method is emitted before the end of the class is forwarded.
    if (!findClassGenerated) {
      // create findClass method in case its not found in the class
      addFindClassMethod();
    }
    super.visitEnd();
  }

  public void addFindClassMethod() {
    // Written straight to delegate, so it skips the instrumenter and leaves findClassGenerated
    // unchanged.
    MethodVisitor mg = delegate.visitMethod(4, "findClass", "(Ljava/lang/String;)Ljava/lang/Class;", null, new String[]{"java/lang/ClassNotFoundException"});
    CodeEmitter h = new CodeEmitter(mg, 4, "findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    h.visitCode();
    emitFindClassBody(h);
    h.returnValue();
    h.visitMaxs(0, 0);
    h.visitEnd();
  }

  /**
   * Emits: if bcl is set, look the class up through it while synchronized on
   * this loader and return it when found; otherwise fall back to
   * ClassLoader.findClass.
   */
  private void emitFindClassBody(CodeEmitter h) {
    Label l0 = new Label();
    Label l1 = new Label();
    Label l2 = new Label();
    // Three regions share handler l2 with no catch type, so any throwable between locking and
    // unlocking reaches the unlock path, and the handler also covers itself.
    h.visitTryCatchBlock(l0, l1, l2, null);
    Label l4 = new Label();
    Label l5 = new Label();
    h.visitTryCatchBlock(l4, l5, l2, null);
    Label l6 = new Label();
    h.visitTryCatchBlock(l2, l6, l2, null);
    // A null bcl jumps straight to l7, the ClassLoader.findClass fallback, without locking.
    h.visitVarInsn(25, 0);
    h.visitFieldInsn(180, className, "bcl", "L" + TypeDescriptor.getInternalName(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.RebelRuntime")) : runtimeClass) + ";");
    Label l7 = new Label();
    h.visitJumpInsn(198, l7);
    // Keeps this in local slot 2 as the monitor and locks it, so loadReloadableClass runs
    // synchronized on the loader.
    h.visitVarInsn(25, 0);
    h.visitInsn(89);
    h.visitVarInsn(58, 2);
    h.visitInsn(194);
    h.visitLabel(l0);
    h.visitLineNumber(11, l0);
    h.visitVarInsn(25, 0);
    h.visitFieldInsn(180, className, "bcl", "L" + TypeDescriptor.getInternalName(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.RebelRuntime")) : runtimeClass) + ";");
    h.visitVarInsn(25, 1);
    h.visitMethodInsn(182, TypeDescriptor.getInternalName(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.RebelRuntime")) : runtimeClass), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    h.visitVarInsn(58, 3);
    // A non-null class is returned after unlocking. Null goes to l4, which unlocks and falls back
    // at l7.
    h.visitVarInsn(25, 3);
    h.visitJumpInsn(198, l4);
    h.visitVarInsn(25, 3);
    h.visitVarInsn(25, 2);
    h.visitInsn(195);
    h.visitLabel(l1);
    h.visitInsn(176);
    h.visitLabel(l4);
    h.visitLineNumber(10, l4);
    h.visitVarInsn(25, 2);
    h.visitInsn(195);
    h.visitLabel(l5);
    h.visitJumpInsn(167, l7);
    // Handler for any throwable: unlocks the monitor held in slot 2 and rethrows.
    h.visitLabel(l2);
    h.visitVarInsn(25, 2);
    h.visitInsn(195);
    h.visitLabel(l6);
    h.visitInsn(191);
    h.visitLabel(l7);
    h.visitLineNumber(17, l7);
    // Fallback is the ClassLoader implementation of findClass, given the same name argument.
    h.visitVarInsn(25, 0);
    h.visitVarInsn(25, 1);
    h.visitMethodInsn(183, "java/lang/ClassLoader", "findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    h.visitInsn(176);
  }
  
  /**
   * Lazy caches shared by all instances and filled on first use.
   */
  static Class rebelClass;
  static Class resourceSourceClass;
  static Class runtimeClass;
  
  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, so callers declare no checked
   * exception.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } 
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
