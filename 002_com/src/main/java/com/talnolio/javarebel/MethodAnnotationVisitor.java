package com.talnolio.javarebel;

/**
 * Adds each method-level annotation to the MethodInfo recorded for this method, and still passes
 * the visit on.
 */
class MethodAnnotationVisitor extends crn {

  final MethodInfo methodInfo;

  final ClassDescriptionVisitor owner;


  MethodAnnotationVisitor(ClassDescriptionVisitor owner, int api, crn mv, MethodInfo methodInfo) {
    this.owner = owner;
    this.methodInfo = methodInfo;
    super(api, mv);
  }

  @Override
  public cqq a(String desc, boolean visible) {
    return ClassDescriptionVisitor.addAnnotation(desc, methodInfo.annotations, super.a(desc, visible));
  }

}
