/*
 * Patches isBootDelegationPackage so that a non-null package name starting with either listed
 * prefix returns true, unless MiscIntegrationFactory reports it as a plugin package. Any other
 * name falls through to the original body. If the class has no such method, one info line is
 * logged and the class is left unchanged instead of failing.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // The import lets the inserted source use the short name MiscIntegrationFactory.
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m;
    try {
      m = cc.getDeclaredMethod("isBootDelegationPackage");
      // Boot-delegate zeroturnaround packages unless they belong to a plugin
      m.insertBefore("if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\")) && !MiscIntegrationFactory.getInstance().isPluginPackage($1)) {" + "  return true;" + "}");
    } catch (NotFoundException e) {
      // Skipping here lets processing go on for container classes that lack the method.
      LoggerFactory.getLogger("Equinox").info("isBootDelegationPackage not found in " + cc.getName());
    }
  }
}
