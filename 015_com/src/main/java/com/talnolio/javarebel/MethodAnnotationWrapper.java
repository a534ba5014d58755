/*
 * Passes method annotation events on. For runtime-visible plain, type and parameter annotations,
 * it wraps the delegate's visitor so the values are also recorded against methodInfo.
 */
package com.talnolio.javarebel;

/** 
 * Add annotation info to method info.
 */
public final class MethodAnnotationWrapper extends DelegatingMethodVisitor {

  private final ClassInfoBuilder classInfo;
  private final MethodInfo methodInfo;

  public MethodAnnotationWrapper(MethodVisitor annotation, ClassInfoBuilder classInfo, MethodInfo methodInfo) {
    super(annotation);
    this.classInfo = classInfo;
    this.methodInfo = methodInfo;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    // The delegate is called first for every annotation, so its own visitor is the one the
    // recording wrapper forwards to; invisible annotations get that visitor back unwrapped.
    AnnotationVisitor annotation = super.visitAnnotation(desc, visible);
    if (visible) {
      return new AnnotationVisitorWrapper(annotation, classInfo, methodInfo, desc);
    }
    return annotation;
  }
  
  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {

    AnnotationVisitor annotation = super.visitTypeAnnotation(typeRef, typePath, desc, visible);
    if (visible) {
      return new AnnotationVisitorWrapper(annotation, classInfo, methodInfo, desc, typeRef, typePath);
    }
    return annotation;
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
    AnnotationVisitor annotation = super.visitParameterAnnotation(parameter, desc, visible);
    if (visible) {
      // The parameter index is recorded in the int argument, where plain annotations use -1.
      return new AnnotationVisitorWrapper(annotation, classInfo, methodInfo, desc, parameter);
    }
    return annotation;
  }

}
