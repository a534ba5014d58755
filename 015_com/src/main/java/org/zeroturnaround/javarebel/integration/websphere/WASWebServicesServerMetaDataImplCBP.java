/*
 * Adds a guard at the start of getServerModuleMetaData(ApplicationMetaData, String) that returns
 * null before the original body runs.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes getServerModuleMetaData return null when the application meta data is null.
 */
public class WASWebServicesServerMetaDataImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // Any failure, such as the exact signature being absent or the parameter type not resolving in
    // the pool, is swallowed, so the pass silently does nothing.
    try {
      CtMethod method = ct.getDeclaredMethod("getServerModuleMetaData", cp.get(new String[]{"com.ibm.ws.runtime.metadata.ApplicationMetaData", String.class.getName()}));
      method.insertBefore("if ($1 == null) return null;");
    } catch (Exception ignored) {}
  }
}
