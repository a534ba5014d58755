/*
 * Forces a deploy controller config into manual redeploy mode by replacing the getter body and
 * presetting the field at the start of init().
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResinDeployControllerConfigCBP  extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // getRedeployMode() always returns "manual"
    CtMethod meth = ctClass.getMethod("getRedeployMode", "()Ljava/lang/String;");

    // setBody discards the original logic entirely, so no configured value reaches callers of the
    // getter.
    meth.setBody("return \"manual\";");

    // init() sets _redeployMode to "manual" first
    meth = ctClass.getMethod("init", "()Z");

    meth.insertBefore("_redeployMode = \"manual\";");
  }

}
