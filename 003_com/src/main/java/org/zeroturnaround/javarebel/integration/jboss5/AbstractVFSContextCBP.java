/*
 * Caches the result of getFurthestParentTemp for each argument in a synchronized map that is added
 * to the VFS context class. If the method is missing, the class is left unchanged. cleanupTempInfo
 * evicts the entry for its argument, so later lookups compute a fresh value.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractVFSContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.virtual.spi");
    CtMethod getFurthestParentTemp;
    try {
      getFurthestParentTemp = ctClass.getDeclaredMethod("getFurthestParentTemp");
    } catch (NotFoundException nfe) {
      return;
    }

    ctClass.addField(CtField.make("private final Map jrGetFurthestParentTempCache = Collections.synchronizedMap(new HashMap());", ctClass));

    // After the original body, a cached TempInfo is returned instead of the new result when it is
    // still valid, or when null was cached for that key; otherwise the fresh result replaces the
    // entry.
    getFurthestParentTemp.insertAfter("TempInfo ti = (TempInfo)jrGetFurthestParentTempCache.get($1);" +
    "if (ti != null && ti.isValid() || ti == null && jrGetFurthestParentTempCache.containsKey($1)) {" +
    "  $_ = ti;" +
    "} else {" +
    "  jrGetFurthestParentTempCache.put($1, $_);" +
    "}");

    CtMethod cleanupTempInfo = ctClass.getDeclaredMethod("cleanupTempInfo");
    cleanupTempInfo.insertAfter("jrGetFurthestParentTempCache.remove($1);");
  }
}
