/*
 * Used by Install for ClassLoader: each create call returns a new MethodWrappingVisitor around the
 * given writer.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.MethodWrappingVisitor;
import com.talnolio.javarebel.ClassWriterFactory;
import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.ClassWriter;

final class RebelClassVisitorFactory implements ClassWriterFactory {
  public ClassVisitor create(ClassWriter writer) {
    return new MethodWrappingVisitor(writer);
  }
}
