/*
 * Wraps each constructor in a LambdaClassNameAdapter and each spinInnerClass method in a
 * LambdaAdapter, both given this visitor; other methods keep the visitor from the superclass.
 */
package com.talnolio.javarebel;

public class InnerClassVisitor extends BaseClassVisitor {

  public InnerClassVisitor(ClassBuilder cb) {
    super(cb);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    MethodVisitor cv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) {
      cv = new LambdaClassNameAdapter(this, cv);
    } else if (name.equals("spinInnerClass")) {
      cv = new LambdaAdapter(this, cv);
    }
    return cv;
  }
}
