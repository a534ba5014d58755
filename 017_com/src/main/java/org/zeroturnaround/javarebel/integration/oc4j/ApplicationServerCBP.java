/*
 * Patches addApplication so that, before its own body runs, the URL of the application passed as
 * its first argument is converted to a File and registered.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationServerCBP extends JavassistClassBytecodeProcessor {
  // Registers each added application with JRebel
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The inserted source names File, ResourceUtil and ApplicationIntegrationFactory without
    // package prefixes, which depends on these imports.
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod ctMethod = ctClass.getDeclaredMethod("addApplication");
    ctMethod.insertBefore(
        "File file = ResourceUtil.getFileFromURL($1.getURL());" +
        "ApplicationIntegrationFactory.getInstance().registerApplication(file);");
  }
}
