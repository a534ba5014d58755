/*
 * On WildFly, replaces the body of doPublish so that publishing holds the monitor of System.out
 * when that stream's class has StdioContext$DelegatingPrintStream as its direct superclass. The
 * original code is kept as __doPublish and is called with the first argument in both branches, so
 * the only change in behavior is the lock.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp.log4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class JBossAppenderHandlerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    if (Util.isWildFly(classPool, classLoader)) {
      // publish under the lock of System.out when it is the stdio delegating stream

      Log.log.debug("JBossAppenderHandlerCBP Patching 'doPublish($$)'");
      // Lets the new body declare PrintStream without a package name.
      classPool.importPackage("java.io.PrintStream");

      CtMethod method = ctClass.getDeclaredMethod("doPublish");
      // The copy must exist before setBody, because the new body calls it by name.
      CtMethod copyMethod = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
      ctClass.addMethod(copyMethod);
      String methodBody = "{" +
                          "  PrintStream out = System.out;" +
                          "  if (\"org.jboss.stdio.StdioContext$DelegatingPrintStream\".equals(out.getClass().getSuperclass().getName())) {" +
                          "    synchronized (out) {" +
                          "      " + copyMethod.getName() + "($1);" +
                          "    }"+
                          "  } else {"+
                          "    " + copyMethod.getName() + "($1);" +
                          "  }"+
                          "}";
      method.setBody(methodBody);
    }
  }
}
