/*
 * Instruments an OpenAPI context class so that, after a reload notification, its next read call
 * drops the cached "openapi" entry. It adds a static ApiListingResourceCEL field, an
 * invalidateCache method that removes that key from the class's cache field, and a check at the
 * start of read. When the class declares getObjectMapperProcessor only the cache is cleared;
 * otherwise the reader is also rebuilt.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class GenericOpenApiContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ct) throws Exception {
    pool.importPackage("java.lang.ref");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.swagger");
    pool.importPackage("io.swagger.v3.oas.integration");

    ct.addField(CtField.make("private static final ApiListingResourceCEL jrCel = new ApiListingResourceCEL();", ct));

    // Whether the class declares getObjectMapperProcessor decides which of the two injected checks
    // goes into read.
    final boolean is_2_0 = JavassistUtil.hasDeclaredMethod(ct, "getObjectMapperProcessor");

    // The body depends on the target class having a field named cache with a remove method.
    ct.addMethod(CtMethod.make("private void invalidateCache() {  cache.remove(\"openapi\");}", ct));

    CtMethod m = ct.getDeclaredMethod("read");
    if (is_2_0) {
      m.insertBefore("if (jrCel.getAndReset()) {  invalidateCache();}");
    } else {
      // The reader is rebuilt from a deep copy of openApiConfiguration, so the new reader does not
      // share the configuration object.
      m.insertBefore("if (jrCel.getAndReset()) {  invalidateCache();  openApiReader = buildReader(ContextUtils.deepCopy(openApiConfiguration));}");
    }
  }
}
