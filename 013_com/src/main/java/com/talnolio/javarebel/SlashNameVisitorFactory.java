package com.talnolio.javarebel;

/**
 * Factory that passes the slash-separated form of the class name to the
 * created visitor.
 */
class SlashNameVisitorFactory implements ClassWriterFactory {

  private final String className;

  private final RebelRuntime config;

  SlashNameVisitorFactory(RebelRuntime config, String className) {
    this.config = config;
    this.className = className;
  }

  public ClassVisitor create(ClassWriter bcw) {
    // Dots become slashes, for example a.b.C becomes a/b/C. SerialVersionUIDAdder wraps the
    // rewriter.
    return new SerialVersionUIDAdder(new ClassNameRewriter(bcw,className.replace('.', '/'), config));
  }
}
