package com.talnolio.javarebel;

/**
 * Adds each method-level annotation to the MethodInfo recorded for this method, and still passes
 * the visit on.
 */
class MethodAnnotationVisitor extends MethodVisitor {

  final MethodInfo methodInfo;

  final ClassDescriptionVisitor owner;


  MethodAnnotationVisitor(ClassDescriptionVisitor owner, int api, MethodVisitor mv, MethodInfo methodInfo) {
    this.owner = owner;
    this.methodInfo = methodInfo;
    super(api, mv);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return ClassDescriptionVisitor.addAnnotation(desc, methodInfo.annotations, super.visitAnnotation(desc, visible));
  }

}
