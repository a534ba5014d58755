/*
 * A method accessor base class whose invoke ignores its target and arguments and always returns
 * null, so subclasses supply the real behaviour by overriding it.
 */
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

public class ForwardMAImpl extends MethodAccessorImpl {
  @Override
  public Object invoke(Object target, Object[] args)
                                                     throws IllegalArgumentException,
                                                     InvocationTargetException {
    return null;
  }

}
