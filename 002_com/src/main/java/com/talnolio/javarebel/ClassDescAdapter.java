/*
 * Class visitor that adds a renaming method visitor only to methods named classDesc, whatever
 * their descriptor or access; every other method gets the delegate's visitor unchanged.
 */
package com.talnolio.javarebel;

// wraps classDesc methods so that their Class.descriptorString calls get redirected
public class ClassDescAdapter extends DelegatingClassVisitor {

  public ClassDescAdapter(ClassVisitor visitor) {
      super(visitor);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("classDesc")) {
      mv = new ClassDescFieldRenamer(this, mv);
    }
    return mv;
  }

}
