/*
 * Makes the visit method that takes a WebBundleVisitor hand that visitor to jrSaveValidator before
 * its own body runs. It first adds an empty jrSaveValidator to RootDeploymentDescriptor, so the
 * inserted call compiles.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebBundleDescriptorCBP extends JavassistClassBytecodeProcessor {

  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass rddClass;
    try {
      rddClass = cp.get("com.sun.enterprise.deployment.RootDeploymentDescriptor");
    } catch (NotFoundException e) {
      // Two package names are tried for the descriptor class, the com.sun one first. The visitor
      // type below is looked up the same way.
      rddClass = cp.get("org.glassfish.deployment.common.RootDeploymentDescriptor");
    }
    rddClass.addMethod(CtNewMethod.make(
      "public void jrSaveValidator(DescriptorVisitor visitor) {}"
    , rddClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Import packages to allow short class names
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.glassfish.web.deployment.util");
    cp.importPackage("org.glassfish.deployment.common");

    // Must come before insertBefore, which compiles a call to jrSaveValidator.
    prepareDependencies(cp, cl);

    CtMethod m;
    try {
      m = ctClass.getDeclaredMethod("visit", cp.get(new String[] {
        "com.sun.enterprise.deployment.util.WebBundleVisitor",
      }));
    } catch (NotFoundException e) {
      m = ctClass.getDeclaredMethod("visit", cp.get(new String[] {
        "org.glassfish.web.deployment.util.WebBundleVisitor",
      }));
    }

    // $1 is the visitor argument passed to visit.
    m.insertBefore(
        "{" +
          "jrSaveValidator($1);" +
        "}");
  }
}
