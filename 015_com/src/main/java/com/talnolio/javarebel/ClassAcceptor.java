package com.talnolio.javarebel;

/**
 * Runs the given class bytes through a class reader into a writer.
 */
public class ClassAcceptor {

  /**
   * Only parses and visits the bytes; the writer's output is never read, and malformed input fails
   * with the reader's exception.
   */
  public static void acceptClass(byte[] data) {
    ClassVisitorAdapter v = new ClassVisitorAdapter(new ClassWriter(0), false);
    ClassFileReader r = new ClassFileReader(data);
    r.accept(v, 0);
  }

}
