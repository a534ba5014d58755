/*
 * Sets logging to false for toString and to true for every other visited method before delegating,
 * and reports itself as linkable.
 */
package com.talnolio.javarebel;

public class ToStringExcludedClass extends PlainClassDefinition {

  public ToStringExcludedClass(String desc, ClassVisitor cv, ClassLoader cl) {
    super(desc, cv, cl);
  }
  
  public boolean isLinkable() {
    return true;
  }

  public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    // logging is reassigned on each call, so each method gets its own value before the superclass
    // visits it.
    if (name.equals("toString")) {
      logging = false;
    } else {
      logging = true;
    }
    return super.visitMethod(acc, name, desc, signature, exceptions);
  }

  public void visitEnd() {
    super.visitEnd();
  }

}
