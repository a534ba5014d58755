package com.talnolio.javarebel;

/**
 * Passes annotations, attributes and the end of the visit on to an optional
 * delegate visitor as well.
 */
public class DelegatingLoader extends BaseClassLoader implements FieldVisitor {

  /**
   * Optional delegate. When it is null, only the superclass handling runs.
   */
  protected FieldVisitor parent;

  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    // The superclass result must be a ClassWrapper. The parent's visitor is stored on it.
    ClassWrapper cw = (ClassWrapper) super.visitAnnotation(desc, visible);
    if (parent != null) {
      cw.delegateAnnotation = parent.visitAnnotation(desc, visible);
    }
    return cw;
  }

  public void visitAttribute(Attribute attr) {
    super.visitAttribute(attr);
    if (parent != null) {
      parent.visitAttribute(attr);
    }
  }

  public void visitEnd() {
    // Runs the superclass first and then the delegate.
    super.visitEnd();
    if (parent != null) {
      parent.visitEnd();
    }
  }
}
