package com.talnolio.javarebel;

/**
 * Adds each method-level annotation to the MethodInfo3 recorded for this method, and still passes
 * the visit on.
 */
class MethodAnnotationVisitor extends MethodVisitor {

  final MethodInfo3 methodInfo;

  final ClassDescriptionVisitor owner;


  MethodAnnotationVisitor(ClassDescriptionVisitor owner, int api, MethodVisitor mv, MethodInfo3 methodInfo) {
    super(api, mv);
    this.owner = owner;
    this.methodInfo = methodInfo;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return ClassDescriptionVisitor.addAnnotation(desc, methodInfo.annotations, super.visitAnnotation(desc, visible));
  }

}
