package com.talnolio.javarebel;

/**
 * Method adapter of WrappingClassAdapter: the method calls of the wrapped method go through the
 * call hooks, with the owning class adapter as their HookContext.
 */
public class WrappingMethodAdapter extends HookingMethodVisitor {

  public WrappingMethodAdapter(HookContext owner, MethodVisitor mv) {
    super(mv, owner);
  }
}
