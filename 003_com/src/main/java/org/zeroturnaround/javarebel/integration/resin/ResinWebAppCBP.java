/*
 * Makes the web application class implement RebelServletContext and registers each instance with
 * the servlet integration after init() returns. getRealPath then answers from the integration for
 * paths the integration reports as replaced.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the web application as a RebelServletContext and resolves
 * real paths of replaced resources through the servlet integration.
 */
public class ResinWebAppCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Adding the interface is what makes the (RebelServletContext) $0 casts in the inserted code
    // succeed at run time.
    clazz.addInterface(cp.get(RebelServletContext.class.getName()));

    {
      CtMethod m = clazz.getMethod("init", "()V");
      m.insertAfter("ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) $0);");
    }

    {
      CtMethod m = clazz.getMethod("getRealPath", "(Ljava/lang/String;)Ljava/lang/String;");
      // For a replaced path, the integration's answer is returned before the original body runs.
      // Other paths fall through to the original getRealPath unchanged.
      m.insertBefore(
          "{ " +
          "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
          "  RebelServletContext sc = (RebelServletContext) $0;" +
          "  if (integration.isResourceReplaced(sc, $1))" +
          "    return integration.getRealPath(sc, $1);" +
          "}"
      );
    }

  }

}
