/*
 * Passes member annotation events on. For visible annotations only, it wraps the returned visitor
 * so the annotation is also recorded into classInfo under annotationInfo.
 */
package com.talnolio.javarebel;

/**
 * Records visible annotations into the class info.
 */
public final class MemberAnnotationWrapper extends MemberVisitor {

  private final ClassInfoBuilder classInfo;
  private final MemberInfo annotationInfo;

  public MemberAnnotationWrapper(MemberVisitor mv, ClassInfoBuilder classInfo, MemberInfo annotationInfo) {
    // 589824 = ASM9 API level
    super(589824, mv);
    this.classInfo = classInfo;
    this.annotationInfo = annotationInfo;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    AnnotationVisitor annotation = super.visitAnnotation(desc, visible);
    if (visible) {
      return new AnnotationVisitorWrapper(annotation, classInfo, annotationInfo, desc);
    }
    return annotation;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    AnnotationVisitor annotation = super.visitTypeAnnotation(typeRef, typePath, desc, visible);
    if (visible) {
      // The typeRef travels in the same int argument that parameter annotations use for their
      // index, and the type path is recorded as text.
      return new AnnotationVisitorWrapper(annotation, classInfo, annotationInfo, desc, typeRef, typePath);
    }
    return annotation;
  }

}
