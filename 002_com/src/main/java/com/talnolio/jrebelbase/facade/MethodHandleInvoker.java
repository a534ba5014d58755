/*
 * Wraps one method in a MethodHandle found at construction and invokes it reflection-style. Static
 * handles are called as they are, instance handles are first bound to the target, and any failure
 * surfaces as InvocationTargetException.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.AccessFlags;
import com.talnolio.javarebel.EnvironmentCheck;
import com.talnolio.jrebelbase.MethodAccessor2;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.InvocationTargetException;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Invokes a method through a method handle. Static methods are invoked
 * directly, instance methods are bound to the target first.
 */
public final class MethodHandleInvoker implements MethodAccessor2 {

  private final MethodHandle handle;
  private final int accessMode;

  MethodHandleInvoker(Class<?> ownerClass,
      String methodName, int access, Class<?> returnType, Class<?>[] parameterTypes) {
    MethodHandle found = AccessFlags.isStatic(access) ? MethodHandleBuilder.
        findStaticOrThrow(ownerClass, methodName, returnType, parameterTypes)
        : MethodHandleBuilder.findVirtualOrNull(ownerClass, methodName, returnType, parameterTypes);
    // A null from the lookup ends construction with IllegalArgumentException, so a constructed
    // invoker always holds a handle.
    if (found == null) {
      throw new IllegalArgumentException("Method not found: " + ownerClass.getName() + "." + methodName);
    }
    // Instance handles keep their arity on IBM/OpenJ9 before Java 17
    if (!AccessFlags.isStatic(access) && EnvironmentCheck.isIbmOrOpenJ9() && !EnvironmentUtil.hasJava17()) {
      handle = found;
    }
    else {
      // asFixedArity stops a varargs handle from collecting the trailing array argument again when
      // invokeWithArguments spreads args.
      handle = found.asFixedArity();
    }
    accessMode = access;
  }

  @Override
  public Object invoke(Object target, Object[] args) throws IllegalArgumentException,
      InvocationTargetException {
    try {
      // bindTo inserts the target as the receiver, so args holds only the declared parameters.
      MethodHandle invoker = AccessFlags.isStatic(accessMode) ? handle : handle.bindTo(target);
      return invoker.invokeWithArguments(args);
    } catch (Throwable e) {
      throw new InvocationTargetException(e);
    }
  }

  @Override
  public Object invoke(Object target, Object[] args, Class<?> caller) throws IllegalArgumentException, InvocationTargetException {
    // The caller is not used
    return invoke(target, args);
  }

}
