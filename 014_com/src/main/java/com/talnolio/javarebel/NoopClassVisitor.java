package com.talnolio.javarebel;

/**
 * A transformation that leaves the bytecode unchanged.
 */
public class NoopClassVisitor extends ClassAdapter {
  /**
   * Every event is forwarded unchanged to cv.
   */
  public NoopClassVisitor(ClassVisitor cv) {
    super(cv);
  }
}
