/*
 * Retargets invokedynamic sites whose bootstrap is LambdaMetafactory.metafactory or altMetafactory
 * to LambdaSupport. It keeps the handle tag, appends the adapter's counter as one extra bootstrap
 * argument and increments it, so sites in one class get 0, 1, 2 and so on.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.LambdaSupport;

class InvokeDynamicRewriter extends DelegatingMethodVisitor {

  final InvokeDynamicAdapter adapter;

  InvokeDynamicRewriter(InvokeDynamicAdapter adapter, MethodVisitor mv) {
    super(mv);
    this.adapter = adapter;
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // redirect LambdaMetafactory bootstraps to LambdaSupport, appending a counter value as an extra argument
    boolean provide = bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
      && (bsm.getName().equals("altMetafactory") || bsm.getName().equals("metafactory"));
    if (provide) {
      Object[] args = new Object[bsmArgs.length + 1];
      System.arraycopy(bsmArgs, 0, args, 0, bsmArgs.length);
      args[bsmArgs.length] = adapter.counter++;
      bsmArgs = args;
      String bsmDesc = bsm.getDesc();
      if (bsm.getName().equals("metafactory")) {
        // metafactory has fixed parameters, so an Integer is inserted before the closing
        // parenthesis. altMetafactory ends in Object varargs, which already take the extra value.
        bsmDesc = bsmDesc.replace(";)", ";Ljava/lang/Integer;)");
      }
      bsm = new Handle(bsm.getTag(), LambdaSupport.class.getName().replace('.', '/'), adapter.mapMethodName(bsm.getName()), bsmDesc, bsm.isInterface());
    }
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }
}
