package com.talnolio.javarebel;

/**
 * Runs the given class bytes through a class reader and a checking adapter into a writer.
 */
public class ClassAcceptor {

  /**
   * Only parses and visits the bytes; the writer's output is never read, and malformed input fails
   * with the reader's exception.
   */
  public static void acceptClass(byte[] data) {
    ClassVisitor v = new CheckClassAdapter(new ClassWriter(0), false);
    ClassFileReader r = new ClassFileReader(data);
    r.accept(v, 0);
  }

}
