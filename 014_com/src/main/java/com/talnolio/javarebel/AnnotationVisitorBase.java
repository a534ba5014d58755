/*
 * Base visitor that forwards every annotation event to an optional delegate and otherwise does
 * nothing. With no delegate, visitAnnotation and visitArray return null, so callers get no visitor
 * for the nested value.
 */
package com.talnolio.javarebel;

public abstract class AnnotationVisitorBase implements AnnotationVisitor
{
  protected final int api;
  /**
   * Null when the one-argument constructor is used. Each method checks it before forwarding, so a
   * base with no delegate simply drops every event.
   */
  protected AnnotationVisitor delegate;
  
  public AnnotationVisitorBase(int api)
  {
    this(api, null);
  }
  
  public AnnotationVisitorBase(int api, AnnotationVisitor delegate)
  {
    // Only these three api values are accepted. Anything else throws IllegalArgumentException.
    if ((api != 262144) && (api != 327680) && (api != 589824)) {
      throw new IllegalArgumentException();
    }
    this.api = api;
    this.delegate = delegate;
  }
  
  public void visit(String name, Object value)
  {
    if (this.delegate != null) {
      this.delegate.visit(name, value);
    }
  }
  
  public void visitEnum(String name, String desc, String value)
  {
    if (this.delegate != null) {
      this.delegate.visitEnum(name, desc, value);
    }
  }
  
  public AnnotationVisitor visitAnnotation(String name, String desc)
  {
    if (this.delegate != null) {
      return this.delegate.visitAnnotation(name, desc);
    }
    return null;
  }
  
  public AnnotationVisitor visitArray(String name)
  {
    if (this.delegate != null) {
      return this.delegate.visitArray(name);
    }
    return null;
  }
  
  public void visitEnd()
  {
    if (this.delegate != null) {
      this.delegate.visitEnd();
    }
  }
}
