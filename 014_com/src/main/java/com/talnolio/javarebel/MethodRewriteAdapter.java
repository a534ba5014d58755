/*
 * Adds no behavior; it only passes the visitor and context to MethodCallRedirector.
 */
package com.talnolio.javarebel;

public class MethodRewriteAdapter extends MethodCallRedirector {

  public MethodRewriteAdapter(MethodVisitor mv, ReloadableClassRewriter context) {
    super(mv, context);
  }
}
