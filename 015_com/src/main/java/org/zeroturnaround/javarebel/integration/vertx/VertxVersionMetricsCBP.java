/*
 * Rewrites a loaded class so that its leaf constructors end by reporting the package
 * implementation version of that class under the key "vertx".
 */
package org.zeroturnaround.javarebel.integration.vertx;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class VertxVersionMetricsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader prevCL, CtClass cc) throws Exception {
    // The import lets the injected source name VersionStats without qualification; without it the
    // inserted snippet would not compile.
    cp.importPackage(VersionStats.class.getName());
    
    // The class literal is built from cc.getName(), so the report always refers to the class being
    // processed itself.
    CBPs.process(cp, cc).insertAfterLeafCtors("{VersionStats.reportPackageImplVersion(\"vertx\", " + cc.getName() + ".class);}");
  }
}
