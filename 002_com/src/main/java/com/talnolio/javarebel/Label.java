package com.talnolio.javarebel;

/**
 * A position in the bytecode of a method: the target of jumps and switches, and the bounds of
 * try-catch blocks, local variables and line numbers. A label gets its offset once it is visited by
 * a ClassWriter's method visitor or read by a ClassReader.
 */
public class Label {

  /**
   * Free for the visitors' own use; the reader and writer never touch it.
   */
  public Object info;

  /** Bytecode offset, valid once resolved is set. */
  int offset;

  boolean resolved;

  /**
   * The label of the class-file library that stands for this label in the method being written.
   */
  org.objectweb.asm.Label written;

  public Label() {
  }

  /**
   * @throws IllegalStateException while the offset is not known yet
   */
  public int getOffset() {
    if (!resolved) {
      if (written != null) {
        // the writer knows the offset once the label has been placed in its code
        return written.getOffset();
      }
      throw new IllegalStateException("Label offset position has not been resolved yet");
    }
    return offset;
  }

  public String toString() {
    return "L" + System.identityHashCode(this);
  }
}
