/*
 * Forces the redeploy mode to "manual" by replacing the body of getRedeployMode and by setting
 * _redeployMode at the start of init. Both lookups use empty parameter arrays, so only the
 * no-argument overloads are changed.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ResinDeployControllerConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("getRedeployMode", new CtClass[] { }).setBody("return \"manual\";");
    CtMethod oInit = ctClass.getDeclaredMethod("init", new CtClass[] { });
    oInit.insertBefore("_redeployMode = \"manual\";");
  }

}
