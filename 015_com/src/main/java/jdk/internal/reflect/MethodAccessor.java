package jdk.internal.reflect;

import com.talnolio.jrebelbase.MethodAccessor2;

import java.lang.reflect.InvocationTargetException;

/**
 * The JDK's method accessor as the agent patches it into java.base: every accessor is also a
 * MethodAccessor2, because the rewritten Method hands its accessor to Forward.methodInvoke and
 * VmAccess.getMethodAccessor casts it.
 */
public interface MethodAccessor extends MethodAccessor2 {
  Object invoke(Object target, Object[] arguments) throws IllegalArgumentException, InvocationTargetException;

  /**
   * The JDK's accessors take no class with the call; the declaring class adds nothing here.
   */
  default Object invoke(Object target, Object[] arguments, Class<?> declaringClass) throws IllegalArgumentException, InvocationTargetException {
    return invoke(target, arguments);
  }
}
