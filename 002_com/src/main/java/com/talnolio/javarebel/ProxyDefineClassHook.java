/*
 * Handles Proxy.defineClass0 only when it is reached reflectively or through a bound method
 * handle; bytecode is never rewritten here. Both paths use the handle of the Proxy method named by
 * DefineClass0Processor.jrDefineClass0Name, which ProxyDefineHolder resolves through the public
 * lookup the first time either path needs it.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyDefineClassHook implements BytecodeHook {
  
  @Override
  public boolean rewriteInstruction(MethodVisitor e, int opcode, String owner, String name, String desc,
      HookContext ctx) {
    return false;
  }

  @Override
  public HookResult invokeReflective(Method m, Object receiver, Object[] params) throws InvocationTargetException {
    Class<?> clazz = m.getDeclaringClass();
    String name = m.getName();
    if (clazz != Proxy.class) {
      return null;
    }

    // params.length is tested before any index is read, so the checks below cannot go out of
    // range.
    if (name.equals("defineClass0") && params.length == 5 &&
        ReflectArgs.isCompatible(params[0], ClassLoader.class, true) &&
        ReflectArgs.isCompatible(params[1], String.class, true) &&
        ReflectArgs.isCompatible(params[2], byte[].class, false) &&
        ReflectArgs.isCompatible(params[3], Integer.TYPE, false) &&
        ReflectArgs.isCompatible(params[4], Integer.TYPE, false)) {
      String className = (String)params[1];
      // ReloadClassFilter is asked with the slash-separated internal form of the dotted name; a
      // null name skips the filter and the class is defined.
      if (className != null && ReloadClassFilter.isExcludedClass(className.replace('.', '/'))) {
        return null;
      }
      try {
        // The Integer arguments are passed to a handle typed with int; invoke, unlike invokeExact,
        // unboxes them.
        Object result = ProxyDefineHolder.defineClass0Handle.invoke((ClassLoader)params[0],
            (String)params[1], (byte[])params[2], (Integer)params[3], (Integer)params[4]);
        return HookResult.success(result);
      } catch (Throwable exc) {
        // Every Throwable from the call, including one thrown by the invoked method itself,
        // surfaces as IllegalStateException rather than the InvocationTargetException the
        // signature permits.
        throw new IllegalStateException(exc);
      }
    }
    return null;
  }

  @Override
  public MethodHandle bindHandle(MethodHandle h, Class<?> clazz, String name, MethodType type, boolean crcOnly) {
    // isAssignableFrom lets a handle looked up through a Proxy subclass match as well.
    if (!Proxy.class.isAssignableFrom(clazz)) {
      return null;
    }
    if (name.equals("defineClass0") && type.equals(MethodType.methodType(
        Class.class, ClassLoader.class, String.class, byte[].class, Integer.TYPE, Integer.TYPE))) {
      // The type was just compared for equality with the wrapper's type, so the handle is returned
      // without asType.
      return ProxyDefineHolder.defineClass0Handle;
    }
    return null;
  }

  /**
   * Loaded on first use: the handle of the jrDefineClass0 wrapper that DefineClass0Processor adds
   * to Proxy, so that reflective defineClass0 calls run the same hooks as direct ones.
   */
  private static final class ProxyDefineHolder {
    static final MethodHandle defineClass0Handle;

    static {
      // If the wrapper method is absent, holder initialisation fails with IllegalStateException,
      // and later uses of the holder fail with NoClassDefFoundError.
      try {
        defineClass0Handle = MethodHandles.publicLookup().findStatic(Proxy.class, DefineClass0Processor.jrDefineClass0Name,
            MethodType.methodType(Class.class, ClassLoader.class, String.class, byte[].class, Integer.TYPE, Integer.TYPE));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

}
