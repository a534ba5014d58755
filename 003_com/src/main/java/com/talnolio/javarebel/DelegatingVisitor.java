/*
 * Fans out every annotation event to two visitors, always calling the first before the second.
 * Nested annotations and arrays get a new delegating visitor that wraps both child visitors, so
 * the pairing holds at every depth and the same context is carried down.
 */
package com.talnolio.javarebel;

/**
 * Annotation visitor that forwards every event to two visitors.
 */
class DelegatingVisitor implements AnnotationVisitor {
  private final AnnotationVisitor first;
  private final AnnotationVisitor second;
  private final VisitorContext context;

  public DelegatingVisitor(VisitorContext context, AnnotationVisitor first, AnnotationVisitor second) {
    this.context = context;
    this.first = first;
    this.second = second;
  }

  public void visit(String name, Object value) {
    first.visit(name, value);
    second.visit(name, value);
  }

  /**
   * Both delegates are asked for their child visitor before the pair is wrapped.
   */
  public AnnotationVisitor visitAnnotation(String name, String desc) {
    return new DelegatingVisitor(context, first.visitAnnotation(name, desc), second.visitAnnotation(name, desc));
  }

  public AnnotationVisitor visitArray(String name) {
    return new DelegatingVisitor(context, first.visitArray(name), second.visitArray(name));
  }

  public void visitEnd() {
    first.visitEnd();
    second.visitEnd();
  }

  public void visitEnum(String name, String desc, String value) {
    first.visitEnum(name, desc, value);
    second.visitEnum(name, desc, value);
  }
}
