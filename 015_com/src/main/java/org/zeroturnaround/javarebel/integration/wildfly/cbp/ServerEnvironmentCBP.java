/*
 * For each constructor that calls super, appends code passing getServerTempDir() to
 * addContainerTempDir. Any Throwable there is caught and logged, so a failure never stops
 * construction.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers the server temp dir as a container temp dir once the environment is constructed.
 */
public class ServerEnvironmentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Constructors that chain to this(...) are skipped, so the directory is added once per
      // instance.
      if (ctConstructors[i].callsSuper()) {
        ctConstructors[i].insertAfter(
            "try {" +
            "  ContainerIntegrationFactory.getInstance().addContainerTempDir(getServerTempDir());" +
            "} catch (Throwable ex) {" +
            "  LoggerFactory.getLogger(\"WildFly\").error(ex);" +
            "}");
      }
    }
  }

}
