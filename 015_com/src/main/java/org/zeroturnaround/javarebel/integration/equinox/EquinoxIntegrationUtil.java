package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtMethod;

class EquinoxIntegrationUtil {
  public static void patchBootDelegationPackage(CtMethod isBootDelegationPackage, ClassPool pool)
      throws CannotCompileException {
    pool.importPackage("org.zeroturnaround.javarebel");
    // Non-null names under com.talnolio or org.zeroturnaround are boot-delegated unless they
    // are plugin packages; everything else goes to the original check.
    isBootDelegationPackage.insertBefore(
      "if ($1 != null && " +
      "($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\")) && " +
      "!MiscIntegrationFactory.getInstance().isPluginPackage($1)) {" +
      "  return true;" +
      "}");
  }
}
