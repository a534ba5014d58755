/*
 * Annotation visitor for NullClassVisitor that returns itself for nested annotations and arrays,
 * so one instance absorbs a whole annotation tree at any depth.
 */
package com.talnolio.javarebel;

/**
 * AnnotationVisitor which ignores everything.
 */
class NullAnnotationVisitor extends AnnotationVisitorBase {

  final NullClassVisitor classVisitor;

  NullAnnotationVisitor(NullClassVisitor classVisitor, int api) {
    super(api);
    this.classVisitor = classVisitor;
  }

  @Override
  public AnnotationVisitorBase visitAnnotation(String name, String desc) {
    return this;
  }

  @Override
  public AnnotationVisitorBase visitArray(String name) {
    return this;
  }

}
