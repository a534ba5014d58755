/*
 * Rewrites the listener class with Javassist so that getRealPath calls inside contextInitialized
 * go through ServletIntegrationFactory's transparent real-path lookup, and getResources calls
 * inside registerModules go through IntegrationFactory's transparent resource lookup.
 */
package org.zeroturnaround.javarebel.integration.apdplat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SystemListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {

    // In each replacement $0 is the call's target, $1 its first argument and $_ the value the call
    // yields, so the original call is skipped entirely.
    CBPs.process(cp, cc)
      .importPackage("org.zeroturnaround.javarebel")
      .instrument("contextInitialized",
        CBPs.replaceMethodCall("getRealPath", "$_ = ServletIntegrationFactory.getInstance().getTransparentRealPath((RebelServletContext) $0, $1);"))
      .instrument("registerModules",
        CBPs.replaceMethodCall("getResources", "$_ = IntegrationFactory.getInstance().getTransparentResources($0, $1);"));
  }
}
