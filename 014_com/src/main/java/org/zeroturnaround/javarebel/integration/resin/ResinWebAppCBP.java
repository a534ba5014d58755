/*
 * Rewrites Resin's WebApp so each instance also implements RebelServletContext and registers
 * itself with the servlet integration after init. It also lets that integration answer getRealPath
 * for replaced resources.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers Resin's WebApp as a RebelServletContext and redirects getRealPath() for replaced resources.
 */
public class ResinWebAppCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // Lets the injected source name ServletIntegrationFactory, ServletIntegration and
    // RebelServletContext without qualifying them.
    cp.importPackage("org.zeroturnaround.javarebel");
    clazz.addInterface(cp.get(RebelServletContext.class.getName()));

    clazz.getMethod("init", "()V").insertAfter(
    "{" + "  if ($0 instanceof RebelServletContext)"
        + "    ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) $0);"
        + "}");
    // The check is inserted before the original body, so a replaced resource returns early. Any
    // other path falls through to Resin's own lookup.
    clazz.getMethod("getRealPath", "(Ljava/lang/String;)Ljava/lang/String;").insertBefore(
    "{" + "  if ($0 instanceof RebelServletContext) {"
        + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
        + "    RebelServletContext sc = (RebelServletContext) $0;"
        + "    if (integration.isResourceReplaced(sc, $1))" // quick check first
        + "      return integration.getRealPath(sc, $1);"
        + "  }"
        + "}");
  }
}
