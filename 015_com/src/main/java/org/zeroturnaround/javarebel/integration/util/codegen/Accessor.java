package org.zeroturnaround.javarebel.integration.util.codegen;

/**
 * Holds the call handlers by identifier, so that code inserted into application classes can reach
 * them through a static getAccessor() of the accessor provider.
 */
public interface Accessor {
  void invokeBeforeHandler(String identifier, Object thisObj, String methodName, Object[] args);

  void invokeAfterHandler(String identifier, Object thisObj, String methodName, Object[] args, ReturnValue value);

  void addBeforeMethodCallHandler(String identifier, BeforeMethodCallHandler handler);

  void addAfterMethodCallHandler(String identifier, AfterMethodCallHandler handler);

  BeforeMethodCallHandler getBeforeHandler(String identifier);

  AfterMethodCallHandler getAfterHandler(String identifier);
}
