/*
 * An annotation visitor that returns itself for nested annotations and arrays, so one instance
 * covers any nesting depth.
 */
package com.talnolio.javarebel;

class NoOpSubVisitor extends AnnotationVisitorBase {

  final NoOpClassVisitor owner;

  NoOpSubVisitor(NoOpClassVisitor owner, int api) {
    super(api);
    this.owner = owner;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    return this;
  }

  @Override
  public AnnotationVisitor visitArray(String name) {
    return this;
  }
}
