/*
 * Rewrites a class loader as its bytecode streams through. visit records the class name, prepends
 * RebelHost and a resource-source interface, and declares the bcl runtime field. It then generates
 * getRebelRuntime, defineRebelClass and a getResource gateway. Every method the input class
 * declares is passed on inside a ClassLoaderInstrumenter. visit must run first, since the
 * generators and the instrumenter read className.
 */
package com.talnolio.javarebel;

public class ClassLoaderVisitor extends ForwardingClassVisitor implements Opcodes {

  private String className;

  public ClassLoaderVisitor(ClassVisitor cv) {
    super(cv);
  }

  public void visit(int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {

    className = name;
    // interfaces must be non-null. The two added names take slots 0 and 1, and the originals shift
    // to start at slot 2.
    String[] newInterfaces = new String[interfaces.length + 2];
    newInterfaces[0] = TypeDescriptor.getInternalName(rebelClass == null ? (rebelClass = classForName("com.talnolio.javarebel.RebelHost")) : rebelClass);
    newInterfaces[1] = TypeDescriptor.getInternalName(resourceSourceClass == null ? (resourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : resourceSourceClass);
    System.arraycopy(interfaces, 0, newInterfaces, 2, interfaces.length);

    super.visit(version, access, name, signature, superName, newInterfaces);

    // add private field holding the runtime
    super.visitField(2, "bcl",
        TypeDescriptor.getDescriptor(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.RebelRuntime")) : runtimeClass), null, null);

    // Generated members go through super or delegate, not this.visitMethod, so they are not
    // wrapped in a ClassLoaderInstrumenter.
    addGetRebelRuntimeMethod();
    addDefineRebelClassMethod();

    // add getResource gateway
    ClassBytecodeHelper.emitGetClassResource(delegate, "java/lang/ClassLoader", "getResource", "(Ljava/lang/String;)Ljava/net/URL;");
  }

  /**
   * Generates defineRebelClass(name, bytes): defines the package of the class
   * first when it has one that is not defined yet, then calls defineClass.
   */
  private void addDefineRebelClassMethod() {
    MethodVisitor mv = super.visitMethod(1, "defineRebelClass", "(Ljava/lang/String;[B)Ljava/lang/Class;", null, null);
    mv.visitCode();
    // If lastIndexOf finds no match, the jump to l0 skips the package step. Otherwise the prefix
    // substring(0, index) is kept in local slot 3.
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

    // A non-null getPackage result jumps to l0. Otherwise definePackage gets the prefix plus seven
    // pushed values for its remaining parameters.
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
    // Drops the definePackage result so the stack is empty on every path that meets at l0.
    mv.visitInsn(87);
    mv.visitLabel(l0);

    // Defines the whole array, so a 10-byte array gives defineClass(name, bytes, 0, 10).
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
    return new ClassLoaderInstrumenter(super.visitMethod(access, name, desc, signature, exceptions), className, name, desc);
  }

  public void visitEnd() {
    super.visitEnd();
  }
  
  /**
   * Lazy caches shared by all instances and filled on first use through classForName.
   */
  static Class rebelClass;
  static Class resourceSourceClass;
  static Class runtimeClass;
  
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so callers handle no checked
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
