/*
 * Records the class name and the owner given by visitOuterClass, and routes the constructors of
 * classes that ClassUtil treats as inner through CapturedVarRenamer. Each renamer reads
 * outerClassName from this visitor.
 */
package com.talnolio.javarebel;

/**
 * Wraps the constructors of classes that ClassUtil treats as inner, so their parameter and
 * local names are rewritten.
 */
class InnerClassVisitor extends DelegatingClassVisitor {
  private String className;
  String outerClassName;
  private boolean isInnerClass;

  public InnerClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.className = name;
    this.isInnerClass = ClassUtil.isInnerClassName(className);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    // CapturedVarRenamer reads this field during method visits, and ASM reports the outer class
    // before any method. When no outer class is reported, the field stays null.
    this.outerClassName = owner;
    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Only constructors are wrapped, and methods of classes that are not inner go straight to the
    // next visitor.
    if (isInnerClass && "<init>".equals(name)) {
      return new CapturedVarRenamer(this, super.visitMethod(access, name, desc, signature, exceptions), className, desc);
    } else {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }
}
