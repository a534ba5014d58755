package com.talnolio.javarebel;

/**
 * Transformation that does not modify the source bytecode in any way.
 */
public class PassThroughClassVisitor extends ClassAdapter {
  /**
   * Every event goes straight to the wrapped visitor.
   */
  public PassThroughClassVisitor(ClassVisitor cv) {
    super(cv);
  }
}
