/*
 * Holds the result of a member lookup: the original flag, the modifier bits and the declaring
 * class, which InvokeRewriter uses to choose a rewrite.
 */
package com.talnolio.javarebel;

public class MemberInfo {
  
  public final boolean original;
  
  public final int modifiers;
  
  public final Class declaringClass;
  
  public MemberInfo(boolean original, int modifiers, Class declaringClass) {
    this.original = original;
    this.modifiers = modifiers;
    this.declaringClass = declaringClass;
  }

}
