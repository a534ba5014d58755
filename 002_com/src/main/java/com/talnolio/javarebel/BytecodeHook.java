package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hooks for transforming bytecode
 */
interface BytecodeHook {
  /**
   * Rewrites a method invocation instruction; returns true if it was handled
   */
  boolean rewriteInstruction(MethodVisitor ce, int opcode, String owner, String name, String desc, HookContext ctx);

  /**
   * Handles a reflective invocation, or returns null
   */
  HookResult invokeReflective(Method m, Object o, Object[] args) throws InvocationTargetException;

  /**
   * Return MethodHandle matching given call target, or null
   */
  MethodHandle bindHandle(MethodHandle target, Class<?> clazz, String name, MethodType type, boolean isField);
}
