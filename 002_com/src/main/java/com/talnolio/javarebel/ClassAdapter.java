package com.talnolio.javarebel;

/**
 * A class visitor of the older api that passes every call on to the given visitor; subclasses
 * override the calls they change.
 */
public class ClassAdapter extends ClassVisitor {

  /** The visitor given to the constructor. */
  protected final ClassVisitor delegate;

  public ClassAdapter(ClassVisitor cv) {
    super(Opcodes.ASM4, cv);
    this.delegate = cv;
  }
}
