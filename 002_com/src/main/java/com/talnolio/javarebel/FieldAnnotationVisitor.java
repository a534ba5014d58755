package com.talnolio.javarebel;

/**
 * Adds each field-level annotation to the recorded FieldInfo and passes the visit on.
 */
class FieldAnnotationVisitor extends FieldVisitor {

  final FieldInfo fieldInfo;

  final ClassDescriptionVisitor owner;

  FieldAnnotationVisitor(ClassDescriptionVisitor owner, int api, FieldVisitor fv, FieldInfo fi) {
    this.owner = owner;
    super(api, fv);
    fieldInfo = fi;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return ClassDescriptionVisitor.addAnnotation(desc, fieldInfo.annotations, super.visitAnnotation(desc, visible));
  }

}
