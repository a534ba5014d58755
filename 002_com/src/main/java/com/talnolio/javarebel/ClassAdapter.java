package com.talnolio.javarebel;

/**
 * A class visitor of the older api that passes every call on to the given visitor; subclasses
 * override the calls they change.
 */
public class ClassAdapter extends ClassVisitor {

  public ClassAdapter(ClassVisitor cv) {
    super(Opcodes.ASM4, cv);
  }
}
