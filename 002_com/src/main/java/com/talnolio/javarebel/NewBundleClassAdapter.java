/*
 * Matches methods by name alone, so every overload of newBundle goes to PropertyBundleCtorAdapter2
 * and every newBundle0 goes to Bundle0MethodAdapter. Other methods pass through unchanged.
 */
package com.talnolio.javarebel;

public class NewBundleClassAdapter extends DelegatingClassVisitor implements Opcodes {

  public NewBundleClassAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("newBundle")) {
      return new PropertyBundleCtorAdapter2(mv);
    } else if (name.equals("newBundle0")) {
      return new Bundle0MethodAdapter(mv);
    }
    return mv;
  }

}
