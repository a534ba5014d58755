package sun.reflect;

import java.lang.reflect.InvocationTargetException;

/**
 * Method accessor that invokes nothing and always returns null.
 */

public class NullMethodAccessor extends MethodAccessorImpl {
  /**
   * Ignores the receiver and arguments, and never throws.
   */
  public Object invoke(Object o, Object[] args)
    throws IllegalArgumentException,
           InvocationTargetException {
    return null;
  }
}
