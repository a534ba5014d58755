/*
 * Patches an Equinox container class so that isBootDelegationPackage, when declared, first
 * boot-delegates the agent packages through EquinoxIntegrationUtil. Classes without that method
 * are left unchanged, and only an info line is logged.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EquinoxContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    try {
      CtMethod isBootDelegationPackage = cc.getDeclaredMethod("isBootDelegationPackage");
      EquinoxIntegrationUtil.patchBootDelegationPackage(isBootDelegationPackage, pool);
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Equinox").info("isBootDelegationPackage not found in " + cc.getName());
    }
  }
}
