/*
 * Wraps every method named newInstance, whatever its descriptor, with NewInstanceAdapter2 so that
 * its ConstructorAccessor.newInstance calls are rewritten.
 */
package com.talnolio.javarebel;

public class NewInstanceClass extends PlainClassDefinition {
  
  public NewInstanceClass(String desc, ClassVisitor cv, ClassLoader cl) {
    super(desc, cv, cl);
  }

  public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(acc, name, desc, signature, exceptions);
    if (name.equals("newInstance")) {
      mv = new NewInstanceAdapter2(this, mv);
    }
    return mv;
  }
}
