/*
 * After each normal return of addModuleCodeSource, the patched class asks the integration to
 * reinitialize the loader returned by its own getEJBClassLoader(); a class without that method
 * comes back unchanged because the NotFoundException is swallowed.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EJBPackageDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {

    pool.importPackage("org.zeroturnaround.javarebel");

    try {
      //@formatter:off
      CtMethod m = cc.getDeclaredMethod("addModuleCodeSource");
      m.insertAfter("{ "+
          "  IntegrationFactory.getInstance().reinitializeClassLoader(getEJBClassLoader());"+
          "}");            
    } catch (NotFoundException e) {
      // method absent, nothing to patch
    }
  }
}
