/*
 * A method visitor that, once the superclass has finished visitEnd, records the method's digest in
 * context when one exists. It also appends the signature text to the caller's builder when one was
 * given. The public constructor takes the class name and module from the rewriter and keeps no
 * external builder.
 */
package com.talnolio.javarebel;

public class LoggingClassRewriter extends SignatureMethodVisitor2
{
  private final String name;
  private final StringBuilder output;
  
  LoggingClassRewriter(MethodVisitor next, String cl, String name, ReloadModule mapper, StringBuilder builder) {
    super(next, cl, null, mapper, new StringBuilder());
    this.name = name;
    this.output = builder;
  }
  
  public LoggingClassRewriter(MethodVisitor next, String name, AbstractClassRewriter cr) {
    super(next, cr.getClassName(), cr, cr.getSourceInfo(), new StringBuilder());
    this.name = name;
    this.output = null;
  }
  
  @Override
  public void visitEnd() {
    super.visitEnd();
    if (this.context != null) {
      this.context.recordDigest(this.className, this.name, getDigest());
    }
    if (this.output != null)
      this.output.append(signature);
  }
}
