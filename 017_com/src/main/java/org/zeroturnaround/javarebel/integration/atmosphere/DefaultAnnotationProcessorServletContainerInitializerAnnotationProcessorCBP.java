/*
 * Changes scanForCustomAnnotation so that each getRealPath call on a RebelServletContext resolves
 * through ServletIntegrationFactory's transparent real path. Calls on any other context run
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.atmosphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil.MethodCallReplaceEditor;

public class DefaultAnnotationProcessorServletContainerInitializerAnnotationProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // The instanceof check keeps the original call, via $proceed, for contexts that don't
    // implement RebelServletContext; $0 is the call's target and $1 its path argument.
    cc.getDeclaredMethod("scanForCustomAnnotation").instrument(
      new MethodCallReplaceEditor(
        "getRealPath",
        "{" +
        "  if ($0 instanceof RebelServletContext) {" +
        "    RebelServletContext sc = (RebelServletContext) $0;" +
        "    $_ = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, $1);" +
        "  }" +
        "  else {" +
        "    $_ = $proceed($$);" +
        "  }" +
        "}"
      )
    );
  }
}
