/*
 * Instruments a class so that each new instance reports the Flyway version found for its runtime
 * class. The report call is inserted after the leaf constructors.
 */
package org.zeroturnaround.javarebel.integration.flyway;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FlywayCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    // The import lets the injected source call FlywayVersionDetector without naming its package.
    pool.importPackage(FlywayVersionDetector.class.getName());
    CBPs.process(pool,clazz).insertAfterLeafCtors("{"
        + "  FlywayVersionDetector.detectVersion(getClass());"
        + "}");
  }
}
