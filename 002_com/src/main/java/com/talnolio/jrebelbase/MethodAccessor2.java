/*
 * Invokes a method on a target with an argument array; the second form also takes a declaring
 * class, and both declare the same exceptions as Method.invoke.
 */
package com.talnolio.jrebelbase;

import java.lang.reflect.InvocationTargetException;

public interface MethodAccessor2 {

  public abstract Object invoke(Object target, Object[] arguments) throws IllegalArgumentException, InvocationTargetException;

  public abstract Object invoke(Object target, Object[] arguments, Class<?> declaringClass) throws IllegalArgumentException, InvocationTargetException;
}
