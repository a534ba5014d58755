package com.talnolio.javarebel;

/**
 * Visits the annotations and attributes of one field, then visitEnd. Each call goes on to the
 * delegate fv when there is one.
 */
public abstract class FieldVisitor {

  protected final int api;

  protected FieldVisitor fv;

  public FieldVisitor(int api) {
    this(api, null);
  }

  public FieldVisitor(int api, FieldVisitor fieldVisitor) {
    this.api = api;
    this.fv = fieldVisitor;
  }

  public FieldVisitor getDelegate() {
    return fv;
  }

  public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
    return fv == null ? null : fv.visitAnnotation(descriptor, visible);
  }

  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return fv == null ? null : fv.visitTypeAnnotation(typeRef, typePath, descriptor, visible);
  }

  public void visitAttribute(Attribute attribute) {
    if (fv != null) {
      fv.visitAttribute(attribute);
    }
  }

  public void visitEnd() {
    if (fv != null) {
      fv.visitEnd();
    }
  }
}
