package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.Java4ClassWriter;
import com.talnolio.javarebel.ClassWriterFactory;

/**
 * Creates a {@link Java4ClassWriter} writing into the given class source.
 */
final class Java4VisitorFactory implements ClassWriterFactory {
  /**
   * Install uses this for ClassLoader. Each call returns a new writer bound to the given class
   * source.
   */
  public final ClassVisitor create(final ClassWriter classSource) {
    return new Java4ClassWriter(classSource);
  }
}
