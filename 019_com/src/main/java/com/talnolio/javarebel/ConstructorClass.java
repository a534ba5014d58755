/*
 * Wraps constructors with ConstructorAdapter and getSystemResource with SystemResourceAdapter.
 * Every other method keeps PlainClassDefinition's visitor.
 */
package com.talnolio.javarebel;

public class ConstructorClass extends PlainClassDefinition {

  public ConstructorClass(String desc, ClassVisitor cv, ClassLoader cl) {
    super(desc, cv, cl);
  }

  @Override
  public MethodVisitor visitMethod(int acc, String name, String desc, String sig, String[] exc) {
    // The inherited visitor is created first, so each adapter wraps it and emits into it.
    MethodVisitor mv = super.visitMethod(acc, name, desc, sig, exc);
    if (name.equals("<init>")) {
      mv = new ConstructorAdapter(this, mv);
    } else if (name.equals("getSystemResource")) {
      mv = new SystemResourceAdapter(this, mv);
    }
    return mv;
  }
}
