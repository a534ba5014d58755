/*
 * Instruments Method. invoke gets MethodInvokeAdapter, getModifiers gets GetModifiersAdapter and
 * equals gets FilteringMethodVisitor2, each wrapping PlainClassDefinition's visitor.
 */
package com.talnolio.javarebel;

public class MethodClass extends PlainClassDefinition {

  public MethodClass(String desc, ClassVisitor cv, ClassLoader cl) {
    super(desc, cv, cl);
  }

  @Override
  public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(acc, name, desc, signature, exceptions);
    // Names are matched without descriptors, so every overload with one of these names is wrapped.
    if (name.equals("invoke")) {
      mv = new MethodInvokeAdapter(this, mv);
    } else if (name.equals("getModifiers")) {
      mv = new GetModifiersAdapter(this, mv);
    } else if (name.equals("equals")) {
      mv = new FilteringMethodVisitor2(this, mv);
    }
    return mv;
  }
}
