/*
 * Creates handlers that turn method entry and exit into one multi-line info message on the
 * policy's logger. Both return early when policy.shouldLog rejects the call. The receiver is named
 * with InternalUtil.toString, or by class name when it is a Class, which marks a static method.
 * Arguments are listed as $1, $2 and so on. A stack trace is added when the policy asks for it.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.Logger;

class LoggingCallHandlerUtil {
  public static AfterMethodCallHandler createMethodExitLogHandler(final LogPolicy policy, final boolean useReflectionForName) {
    return new AfterMethodCallHandler() {
      public void onInsertAfter(Object  instance, String methodName, Object[] methodParameters, ReturnValue returnValue) {
        if (!policy.shouldLog(instance, methodName, methodParameters))
          return;
        String instanceName = !(instance instanceof Class) ? InternalUtil.toString(instance, useReflectionForName) : ((Class<?>)instance).getName();
        StringBuffer buffer = new StringBuffer();
        if (!(instance instanceof Class))
          buffer.append("Method exit '" + methodName + "' in instance '" + instanceName + "'" );
        else
          buffer.append("Static method exit '" + methodName + "' in class '" + instanceName + "'" );
        
        // With two arguments 5 and "x" the message continues as "\n\targuments:\n\t$1: 5\n\t$2:
        // \"x\"\n"; with none it just ends the line.
        if (methodParameters.length > 0) 
          buffer.append("\n\targuments:\n");
        else
          buffer.append("\n");
        
        for (int i = 0; i < methodParameters.length; i++)
          buffer.append("\t$" + (i + 1) + ": " + InternalUtil.toString(methodParameters[i], useReflectionForName) + "\n");
        
        // A value is checked first, then an exception, then void; hasValue() is already false
        // whenever an exception is set or the void flag is true.
        if (returnValue.hasValue())
          buffer.append("\treturn value: " + InternalUtil.toString(returnValue.getValue(), useReflectionForName));
        else if (returnValue.isException())
            buffer.append("\tException thrown: " + InternalUtil.toString(returnValue.getException(), useReflectionForName));
        else if (returnValue.isVoid())
          buffer.append("\treturn type void");
        
        Logger logger = policy.getLogger();
        logger.info(buffer.toString());
        // The new Exception is never thrown; it is created only to capture the handler's current
        // call stack for the log.
        if (policy.shouldLogStackTrace(instance, methodName, methodParameters))
          logger.info(instanceName + " call StackTrace", new Exception());
      }  
    };
  }
  
  
  public static BeforeMethodCallHandler createMethodEnterLogHandler(final LogPolicy policy, final boolean useReflectionForName) {
    return new BeforeMethodCallHandler() {
      // Formats like the exit handler but has no return section.
      public void onInsertBefore(java.lang.Object instance, java.lang.String methodName, java.lang.Object[] methodParameters) {
        if (!policy.shouldLog(instance, methodName, methodParameters))
          return;
        
        String instanceName = !(instance instanceof Class) ? InternalUtil.toString(instance, useReflectionForName) : ((Class<?>)instance).getName();
        StringBuffer buffer = new StringBuffer();
        if (!(instance instanceof Class))
          buffer.append("Method entry '" + methodName + "' in instance '" + instanceName + "'" );
        else
          buffer.append("Static method entry '" + methodName + "' in class '" + instanceName + "'" );
        if (methodParameters.length > 0) 
          buffer.append("\n\targuments:\n");
        else
          buffer.append("\n");
        
        for (int i = 0; i < methodParameters.length; i++)
          buffer.append("\t$" + (i + 1) + ": " + InternalUtil.toString(methodParameters[i], useReflectionForName) + "\n");
        
        Logger logger = policy.getLogger();
        logger.info(buffer.toString());
        if (policy.shouldLogStackTrace(instance, methodName, methodParameters))
          logger.info("StackTrace", new Exception());
      }  
    };
  }
}
