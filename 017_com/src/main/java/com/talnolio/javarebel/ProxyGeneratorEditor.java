/*
 * Expression editor run over the proxy-creation method that ProxyClassProcessor selects. Calls to
 * ProxyGenerator.generateProxyClass run with the current Monitor level exited and then re-entered
 * in a finally block. Calls that define class bytes are matched by the name defineClass0, or by
 * being inside ProxyClassFactory, together with one of two signatures. These calls first ask
 * ProxyRegistry.getProxyClass for a class and fall back to the original call only when it returns
 * null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ProxyGeneratorEditor extends ExprEditor {

  final ProxyClassProcessor processor;
  final CtClass targetClass;

  ProxyGeneratorEditor(ProxyClassProcessor processor, CtClass targetClass) {
    this.processor = processor;
    this.targetClass = targetClass;
  }

  public void edit(MethodCall mcall) throws CannotCompileException {
    String methodName = mcall.getMethodName();
    if ("sun.misc.ProxyGenerator".equals(mcall.getClassName()) && "generateProxyClass".equals(methodName)) {
      // The level is saved before exit and passed back to enter inside finally, so the Monitor
      // state is restored even when generation throws.
      mcall.replace("{" + 
    	  "  int inMonitor = " + Monitor.class.getName() + "#level();" + 
    	  "  " + Monitor.class.getName() + "#exit(inMonitor);" + 
          "  try {" +
          "    $_ = $proceed($$);" +
          "  }" +
          "  finally {" +
    	  "    " + Monitor.class.getName() + "#enter(inMonitor);" +
    	  "  }" +
          "}");    	       
    } else if (("defineClass0".equals(methodName) || ProxyClassProcessor.PROXY_FACTORY_CLASS_NAME.equals(targetClass.getName())) && 
    (
      "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)Ljava/lang/Class;".equals(mcall.getSignature()) ||
      "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Class;".equals(mcall.getSignature())
    )) {
      // jrInterfaces is the local that ProxyClassProcessor added; $1 to $3 are the loader, name
      // and byte-array arguments of the define call.
      mcall.replace("{" +
              "  Class result = " + ProxyRegistry.class.getName() + "#getProxyClass($1, $2, $3, jrInterfaces);" +
              "  if (result == null)" +
              "    result = $proceed($$);" +
              "  $_ = result;" +
              "}");


    }
  }
}
