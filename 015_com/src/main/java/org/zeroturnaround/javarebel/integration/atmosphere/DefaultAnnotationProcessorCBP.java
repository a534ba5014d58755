/*
 * Reroutes realPath calls inside DefaultAnnotationProcessor.scanForAnnotation. A
 * RebelServletContext argument gets its path from ServletIntegrationFactory's
 * getTransparentRealPath, and any other context keeps the original call.
 */
package org.zeroturnaround.javarebel.integration.atmosphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil.MethodCallReplaceEditor;

/**
 * <code>org/atmosphere/container/DefaultAnnotationProcessor</code> transformer.<br/>
 */
public class DefaultAnnotationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {

    // Importing these two classes by name lets the replacement source refer to them without
    // package prefixes.
    cp.importPackage(RebelServletContext.class.getName());
    cp.importPackage(ServletIntegrationFactory.class.getName());

    // In the replacement block, $1 is the context argument and $2 the path. $_ takes the returned
    // path, and the else branch runs the original call unchanged through $proceed($$).
    ct.getDeclaredMethod("scanForAnnotation")
      .instrument(new MethodCallReplaceEditor(
        "realPath",
        "{" +
          "if ($1 instanceof RebelServletContext) {" +
            "RebelServletContext sc = (RebelServletContext) $1;" +
            "$_ = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, $2);" +
          "} else {" +
            "$_ = $proceed($$);" +
          "}" +
        "}"
      ));
  }

}
