/*
 * Injects a taglibs version report, taken from the constructed object's package implementation
 * version, into the leaf constructors, but only when the pool can resolve the JSP
 * TagLibraryValidator type.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JstlCoreTLVCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // getOrNull gives null instead of throwing when the type is absent, and the class is then left
    // unchanged.
    if (pool.getOrNull("javax.servlet.jsp.tagext.TagLibraryValidator") == null)
      return;
    pool.importPackage("org.zeroturnaround.javarebel.util");
    CBPs.process(pool, cc).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"taglibs\", getClass());");
  }
}
