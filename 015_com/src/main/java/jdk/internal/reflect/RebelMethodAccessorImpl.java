/*
 * A method accessor whose invoke returns null for any target object and arguments.
 */
package jdk.internal.reflect;

import java.lang.reflect.InvocationTargetException;

public class RebelMethodAccessorImpl extends MethodAccessorImpl {
  public Object invoke(Object obj, Object[] args) throws IllegalArgumentException, InvocationTargetException {
    return null;
  }
}
