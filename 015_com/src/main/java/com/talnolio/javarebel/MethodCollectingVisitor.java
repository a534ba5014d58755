/*
 * Appends one MethodInfo with access flags, name and descriptor for each declared method to the
 * caller's list, then passes the call on to the delegate.
 */
package com.talnolio.javarebel;

import java.util.List;

class MethodCollectingVisitor extends ClassAdapter {

  final List methods;

  MethodCollectingVisitor(ClassVisitor cv, List methods) {
    super(cv);
    this.methods = methods;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    methods.add(new MethodInfo(access, name, desc));
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
