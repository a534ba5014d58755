/*
 * Wraps the code of every method named resolveClass in ResolveClassMethodVisitor, which emits a
 * reload-helper call before each ARETURN; all other methods keep the superclass's visitor.
 */
package com.talnolio.javarebel;

public class ResolveClassClassVisitor
  extends PlainClassDefinition
{
  public ResolveClassClassVisitor(ClassVisitor cv, String name, ClassLoader loader) {
    super(name, cv, loader);
  }

  @Override
  public MethodVisitor visitMethodCode(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethodCode(access, name, desc, signature, exceptions);
    
    if (name.equals("resolveClass")) {
      
      mv = new ResolveClassMethodVisitor(this, mv);
    }
    
    return mv;
  }
}
