/*
 * Patches a deploy controller configuration class so that its redeploy mode is always reported and
 * stored as manual, whatever the configuration supplied.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Forces the redeploy mode to manual.
 */
public class ResinDeployControllerConfigCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    CtMethod m = clazz.getMethod("getRedeployMode", "()Ljava/lang/String;");
    // The inserted return runs before the original body, so the original getter logic never
    // executes.
    m.insertBefore("return \"manual\";");
    m = clazz.getMethod("init", "()Z");
    // Setting the field at the start of init means code that reads _redeployMode directly also
    // sees manual, not only callers of the getter.
    m.insertBefore("_redeployMode = \"manual\";");
  }

}
