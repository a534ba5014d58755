/*
 * Creates a ClassVisitorImpl that writes into the given class writer.
 */
package com.talnolio.javarebel;

final class DefaultTransformerFactory
  implements ClassWriterFactory
{
  public final ClassVisitor create(ClassWriter cs)
  {
    return new ClassVisitorImpl(cs);
  }
}
