/*
 * Keeps a runtime and class name and passes both, with each class writer it is given, to a new
 * ClassResourceVisitor.
 */
package com.talnolio.javarebel;

final class RuntimeTransformerFactory2
  implements ClassWriterFactory
{
  private final String className;
  private final RebelRuntime runtime;

  RuntimeTransformerFactory2(RebelRuntime runtime, String className)
  {
    this.runtime = runtime;
    this.className = className;
  }

  public final ClassVisitor create(ClassWriter cs) {
    return new ClassResourceVisitor(cs, this.className, this.runtime);
  }
}
