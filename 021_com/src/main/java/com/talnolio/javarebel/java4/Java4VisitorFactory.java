package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.Java4ClassWriter;
import com.talnolio.javarebel.RuntimeFactory;

/**
 * Creates a {@link Java4ClassWriter} writing into the given class source.
 */
final class Java4VisitorFactory implements RuntimeFactory {
  /**
   * Install uses this for ClassLoader. Each call returns a new writer bound to the given class
   * source.
   */
  public final ClassVisitor create(final ClassSource classSource) {
    return new Java4ClassWriter(classSource);
  }
}
