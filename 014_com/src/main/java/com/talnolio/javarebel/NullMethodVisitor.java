/*
 * Method visitor whose three annotation entry points, for the annotation default, method
 * annotations and parameter annotations, all return the owning class visitor's shared annotation
 * visitor, so no new annotation visitors are created per method.
 */
package com.talnolio.javarebel;

/**
 * MethodVisitor which ignores everything.
 */
class NullMethodVisitor extends MethodVisitor {

  final NullClassVisitor classVisitor;

  NullMethodVisitor(NullClassVisitor classVisitor, int api) {
    super(api);
    this.classVisitor = classVisitor;
  }

  @Override
  public AnnotationVisitorBase visitAnnotationDefault() {
    return classVisitor.nullAnnotationVisitor;
  }

  @Override
  public AnnotationVisitorBase visitAnnotation(String desc, boolean visible) {
    return classVisitor.nullAnnotationVisitor;
  }

  @Override
  public AnnotationVisitorBase visitParameterAnnotation(int parameter,
                                                        String desc,
                                                        boolean visible) {
    return classVisitor.nullAnnotationVisitor;
  }

}
