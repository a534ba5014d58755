package org.zeroturnaround.javarebel.integration.util.codegen;

/**
 * Called when each selected method returns or throws; instance is the Class for a static method.
 */
public interface AfterMethodCallHandler {
  void onInsertAfter(Object instance, String methodName, Object[] methodParameters, ReturnValue returnValue);
}
