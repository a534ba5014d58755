/*
 * Injects, after every leaf constructor of the processed class, a call that reports the "jibx"
 * manifest version.
 */
package org.zeroturnaround.javarebel.integration.jibx;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Reports the JiBX version when the binding factory is constructed.
 */
public class BindingFactoryBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected snippet name VersionStats without its package.
    cp.importPackage(VersionStats.class.getName());
    // The class literal is built from the processed class's own name; a class named a.B yields
    // a.B.class.
    CBPs.process(cp, ctClass)
            .insertAfterLeafCtors("VersionStats.reportAnyManifestVersion(\"jibx\", " + ctClass.getName() + ".class);");
  }
}
