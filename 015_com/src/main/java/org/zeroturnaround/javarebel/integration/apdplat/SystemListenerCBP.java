/*
 * Instruments a listener so that getRealPath calls inside contextInitialized are answered by
 * ServletIntegrationFactory's transparent real path, and getResources calls inside registerModules
 * by IntegrationFactory's transparent resources.
 */
package org.zeroturnaround.javarebel.integration.apdplat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SystemListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
      
    // In the first replacement the receiver $0 is cast to RebelServletContext, so at run time that
    // context must implement the interface, or the cast fails.
    CBPs.process(cp, cc)
      .importPackage("org.zeroturnaround.javarebel")

      .instrument("contextInitialized", CBPs.replaceMethodCall("getRealPath",
          "$_ = ServletIntegrationFactory.getInstance().getTransparentRealPath((RebelServletContext) $0, $1);") 
      )

      .instrument("registerModules", CBPs.replaceMethodCall("getResources",
          "$_ = IntegrationFactory.getInstance().getTransparentResources($0, $1);")
      )
    ;
  }

}
