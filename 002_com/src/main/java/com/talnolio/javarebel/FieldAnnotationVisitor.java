package com.talnolio.javarebel;

/**
 * Adds each field-level annotation to the recorded FieldInfo2 and passes the visit on.
 */
class FieldAnnotationVisitor extends FieldVisitor {

  final FieldInfo2 fieldInfo;

  final ClassDescriptionVisitor owner;

  FieldAnnotationVisitor(ClassDescriptionVisitor owner, int api, FieldVisitor fv, FieldInfo2 fi) {
    super(api, fv);
    this.owner = owner;
    fieldInfo = fi;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return ClassDescriptionVisitor.addAnnotation(desc, fieldInfo.annotations, super.visitAnnotation(desc, visible));
  }

}
