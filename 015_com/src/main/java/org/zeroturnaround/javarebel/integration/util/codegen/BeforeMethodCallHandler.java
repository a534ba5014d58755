package org.zeroturnaround.javarebel.integration.util.codegen;

/**
 * Called at the start of each selected method; instance is the Class for a static method.
 */
public interface BeforeMethodCallHandler {
  void onInsertBefore(Object instance, String methodName, Object[] methodParameters);
}
