/*
 * Picks an adapter for each method of the metafactory. Constructors get LambdaClassNameAdapter,
 * methods named spinInnerClass get SpinInnerClassAdapter, and every other method is passed on
 * untouched.
 */
package com.talnolio.javarebel;

public class LambdaMetafactoryClassVisitor extends ClassAdapter {

  public LambdaMetafactoryClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("<init>")) {
      mv = new LambdaClassNameAdapter(this, mv);
    }

    else if (name.equals("spinInnerClass")) {
      mv = new SpinInnerClassAdapter(this, mv);
    }

    return mv;
  }

}
