/*
 * Uses Javassist to memoize getFurthestParentTemp per first argument in an added synchronized map,
 * and makes cleanupTempInfo drop that argument's entry. If getFurthestParentTemp is absent,
 * process returns before any field is added or cleanupTempInfo is touched. Otherwise
 * cleanupTempInfo must exist, or getDeclaredMethod throws out of process.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Caches the result of getFurthestParentTemp per argument until cleanupTempInfo removes it.
 * 
 */
public class AbstractVFSContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Map, Collections,
    // HashMap and TempInfo.
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.jboss.virtual.spi");
    CtMethod method;
    try {
      method = ctClass.getDeclaredMethod("getFurthestParentTemp");
    } catch (NotFoundException nfe) {
      return;
    }
    ctClass.addField(CtField.make("private final Map jrGetFurthestParentTempCache = Collections.synchronizedMap(new HashMap());", ctClass));
    // This runs after the original body, so the original lookup still runs on every call; only the
    // returned value is overridden. For example, the first call with key k stores result r, and
    // later calls return r while r.isValid() holds. Once r is invalid, the fresh result replaces
    // it, and a cached null is returned as is.
    method.insertAfter("TempInfo ti = (TempInfo)jrGetFurthestParentTempCache.get($1);" +
                       "if (ti != null && ti.isValid() || ti == null && jrGetFurthestParentTempCache.containsKey($1)) { " +
                       " $_ = ti;" +
                       "} else { " +
                       " jrGetFurthestParentTempCache.put($1, $_);" +
                       "}");
    ctClass.getDeclaredMethod("cleanupTempInfo").insertAfter("jrGetFurthestParentTempCache.remove($1);");
  }
}
