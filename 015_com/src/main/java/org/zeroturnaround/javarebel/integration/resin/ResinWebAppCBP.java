/*
 * Patches a Resin WebApp so that it registers itself as a servlet context after init, and so that
 * the servlet integration answers getRealPath for replaced resources. A class without a declared
 * init is left unchanged, including getRealPath, and does not get the RebelServletContext
 * interface.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Processor for {@link com.caucho.server.webapp.WebApp}.
 */
public class ResinWebAppCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    if (!JavassistUtil.hasDeclaredMethod(cc, "init")) {
      return;
    }

    cc.addInterface(pool.get(RebelServletContext.class.getName()));

    String methodName = "init";
    String s = "ServletIntegrationFactory.getInstance().registerServletContext($0);";
    // Only the no-argument init is patched. getRealPath(String) is prepended so that a replaced
    // path returns the integration's value and skips the original body.
    CtMethod m = cc.getDeclaredMethod(methodName, new CtClass[0]);
    m.insertAfter(s);

    methodName = "getRealPath";
    s = "ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
        "if (integration.isResourceReplaced($0, $1)) {" +
        "  return integration.getRealPath($0, $1);" +
        "}";

    m = cc.getDeclaredMethod(methodName, pool.get(new String[]{String.class.getName()}));
    m.insertBefore(s);
  }

}
