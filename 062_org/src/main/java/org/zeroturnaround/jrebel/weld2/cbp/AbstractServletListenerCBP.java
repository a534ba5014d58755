package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Hands the servlet context to the reloader when a Weld servlet listener starts, so that rescans run at
 * the start of that web application's requests.
 */
public class AbstractServletListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod contextInitializedMethod = JavassistUtil.getFirstExistingMethod(ctClass, "contextInitialized");
    if (contextInitializedMethod != null) {
      contextInitializedMethod.insertAfter("{ Object jrManager = $1.getServletContext().getAttribute(\"javax.enterprise.inject.spi.BeanManager\");"
          + "  if (jrManager instanceof org.jboss.weld.manager.api.WeldManager) {"
          + "    org.zeroturnaround.jrebel.weld2.Weld2Reloader.addRequestListener((org.zeroturnaround.javarebel.RebelServletContext) $1.getServletContext(), (org.jboss.weld.manager.api.WeldManager) jrManager);"
          + "  } }");
    }
  }
}
