package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProSystPackagesManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod ctMethod = ctClass.getDeclaredMethod("isSystemPackage");
    // Packages under com.talnolio and org.zeroturnaround always count as system packages.
    // Other names, including null, go to the original check.
    ctMethod.insertBefore(
        "if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) {" +
            "  return true;" +
            "}");
  }

}
