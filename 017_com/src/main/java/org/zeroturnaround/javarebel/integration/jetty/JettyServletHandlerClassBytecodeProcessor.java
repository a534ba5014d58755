/*
 * After a servlet handler's initialize(HttpContext) returns, hands its servlet context to the
 * servlet integration factory for registration.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyServletHandlerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  // Called with JettyServletHandler and javassist.CtClass instance
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The instanceof test skips contexts of other types, so the cast inside cannot fail.
    ctClass.getMethod("initialize", "(Lorg/mortbay/http/HttpContext;)V").
      insertAfter(
        "if ($0.getServletContext() instanceof " + RebelServletContext.class.getName() + ") {" +
        "  org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance()" +
        "    .registerServletContext((" + RebelServletContext.class.getName() + ") $0.getServletContext());" +
        "}");
    }
}
