/*
 * Keeps an ordered list of hooks and provides three dispatchers over it: one for bytecode
 * instructions, one for reflective invocations and one for method handle resolution. Each walks
 * the list in insertion order and stops at the first answer, so registration order decides
 * precedence. The list is filled once, during static initialization.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmAccess;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Registry of bytecode hooks; the first hook that handles a call wins.
 */
public class HookRegistry2 {
  private static final List<BytecodeHook> HOOKS = new ArrayList<BytecodeHook>();
  static {
    HOOKS.add(new IdentityTransformer());
    HOOKS.add(new ArrayHook());
    HOOKS.add(new MonitorMethodHook());
    HOOKS.add(ClassHook.getInstance());
    HOOKS.add(new ClassReflectionTransformer());
    HOOKS.add(new ReflectAnnotationHook());
    HOOKS.add(new UnsafeMethodHook());
    HOOKS.add(new MethodHandleTransformer());
    HOOKS.add(new LookupCallRewriter());


    // The proxy define-class hook is registered only when EnvironmentUtil.hasJava9 reports false.
    if (!EnvironmentUtil.hasJava9()) {
      HOOKS.add(new ProxyDefineClassHook());
    }
  }
  /**
   * An empty body is enough, because calling any static method first runs the static block above.
   */
  public static void ensureLoaded() {
    // Calling this triggers the static initialization of the hooks
  }
  public static boolean dispatchInstruction(MethodVisitor ce, int opcode, String owner, String name, String desc, HookContext ctx) {
    for (BytecodeHook hook : HOOKS) {
      if (hook.rewriteInstruction(ce, opcode, owner, name, desc, ctx)) {
        return true;
      }
    }
    return false;
  }
  /**
   * A null return means no hook recognised the call; an InvocationTargetException from a hook's
   * invokeReflective propagates to the caller.
   */
  public static HookResult dispatchInvoke(Method m, Object o, Object[] args) throws InvocationTargetException {
    for (BytecodeHook hook : HOOKS) {
      HookResult r = hook.invokeReflective(m, o, args);
      if (r != null) {
        return r;
      }
    }
    return null;
  }

  public static MethodHandle dispatchHandle(MethodHandle target, Class<?> clazz, String name, MethodType type, boolean isField) {
    for (BytecodeHook hook : HOOKS) {
      MethodHandle handle = hook.bindHandle(target, clazz, name, type, isField);
      if (handle != null) {
        // When a hook returns a different handle, the target is recorded against it through
        // VmAccess.setOriginal. A hook returning target itself skips that step. If no hook
        // matches, the target comes back unchanged.
        if (handle != target) {
          VmAccess.setOriginal(handle, target);
        }
        return handle;
      }
    }
    return target;
  }
}
