/*
 * Replaces the whole body of parse(DeploymentUnit, String, Object), but only in classes that
 * declare no ignoreFile method. The new body treats the unit as a VFSDeploymentUnit and asks
 * getMetadataFile for the file matching the name and getOutput(). It returns null when no file is
 * found, and otherwise parses the file with parseAndInit, then closes it before returning the
 * result.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractVFSParsingDeployerCBP extends JavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader loader, final CtClass clazz) throws Exception {
    if(!isJboss5(clazz)) return;

    cp.importPackage("org.jboss.virtual");
    cp.importPackage("org.jboss.deployers.vfs.spi.structure");

    CtClass du = cp.getCtClass("org.jboss.deployers.structure.spi.DeploymentUnit");
    CtClass str = cp.getCtClass("java.lang.String");
    CtClass obj = cp.getCtClass("java.lang.Object");
    CtMethod meth = clazz.getDeclaredMethod("parse", new CtClass[]{du, str, obj});

    // The cast throws ClassCastException for any unit that is not a VFSDeploymentUnit.
    meth.setBody("{"
      + "VFSDeploymentUnit vfsDeploymentUnit = (VFSDeploymentUnit) $1;"
      + "VirtualFile file = getMetadataFile(vfsDeploymentUnit, getOutput(), $2, true);"
      + "if (file == null) return null;"
      + "Object result = parseAndInit(vfsDeploymentUnit, file, $3);"
      + "file.close();"
      + "return result;"
    + "}");
  }

  // the deployer is treated as JBoss 5 when it has no ignoreFile method
  private boolean isJboss5(CtClass clazz) {
    try {
      clazz.getDeclaredMethod("ignoreFile");
      return false;
    }
    catch (NotFoundException e) {
      return true;
    }
  }
}
