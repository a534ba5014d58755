/*
 * Reroutes getRealPath calls inside scanForCustomAnnotation of the nested
 * ServletContainerInitializerAnnotationProcessor. A RebelServletContext gets its path from
 * ServletIntegrationFactory's getTransparentRealPath, and any other context keeps the original
 * call.
 */
package org.zeroturnaround.javarebel.integration.atmosphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil.MethodCallReplaceEditor;

/**
 * <code>org/atmosphere/container/DefaultAnnotationProcessor$ServletContainerInitializerAnnotationProcessor</code> transformer.<br/>
 */
public class DefaultAnnotationProcessorServletContainerInitializerAnnotationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // Importing the whole package gives RebelServletContext and ServletIntegrationFactory short
    // names in the inserted source.
    cp.importPackage("org.zeroturnaround.javarebel");

    // Here getRealPath is called on the context itself, so $0 is the call's target and $1 the
    // requested path. $_ receives the path that is returned.
    ct.getDeclaredMethod("scanForCustomAnnotation")
      .instrument(new MethodCallReplaceEditor(
        "getRealPath",
        "{" +
          "if ($0 instanceof RebelServletContext) {" +
            "RebelServletContext sc = (RebelServletContext) $0;" +
            "$_ = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, $1);" +
          "} else {" +
            "$_ = $proceed($$);" +
          "}" +
        "}"
      ));

  }
}
