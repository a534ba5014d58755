/*
 * Appends code to every constructor of the processed class that calls super. The code registers
 * the result of getServerTempDir() as a container temp dir with the container integration, and
 * logs any Throwable to the WildFly logger so that construction does not fail.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServerEnvironmentCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Constructors that delegate with this(...) are skipped, so the registration runs once for
      // each created object.
      if (ctConstructors[i].callsSuper()) {
        ctConstructors[i].insertAfter("try { " +
        		" ContainerIntegrationFactory.getInstance().addContainerTempDir(getServerTempDir());"
            + "} catch (Throwable ex) { "
            + " LoggerFactory.getLogger(\"WildFly\").error(ex);"
            + "}");
      }
    }    
  }
}
