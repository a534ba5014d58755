/*
 * Field visitor that returns its owning class visitor's shared annotation visitor for every field
 * annotation instead of creating a new one.
 */
package com.talnolio.javarebel;

/**
 * FieldVisitor which ignores everything.
 */
class NullFieldVisitor extends FieldVisitor {

  final NullClassVisitor classVisitor;

  NullFieldVisitor(NullClassVisitor classVisitor, int api) {
    super(api);
    this.classVisitor = classVisitor;
  }

  @Override
  public AnnotationVisitorBase visitAnnotation(String desc, boolean visible) {
    return classVisitor.nullAnnotationVisitor;
  }
}
