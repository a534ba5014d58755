/*
 * Calls on a target with an argument array, returning an Object.
 */
package com.talnolio.javarebel;

public abstract interface TargetInvoker
{
  public abstract Object invoke(Object target, Object[] params);
}
