/*
 * Adds a per-instance boolean lrTouched to the class and appends code to run(boolean) that calls
 * ServerRunningLatch.count() only on the first completed run of each instance, then sets the flag
 * so later runs count nothing.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Counts down the server running latch after the first auto deployer run.
 */
public class AutoDeployerV3CBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // Passing the initializer "false" to addField makes each new instance start uncounted.
    CtField field = new CtField(CtClass.booleanType, "lrTouched", ctClass);
    ctClass.addField(field, "false");
    CtMethod run = ctClass.getMethod("run", "(Z)V");

    run.insertAfter("{"
                    +  "  if (!lrTouched) {"
                    +  serverRunningLatchName() + ".count();"
                    + "   lrTouched = true;"
                    + "  }"
                    +"}");

  }

  private String serverRunningLatchName() {
    return ServerRunningLatch.class.getName();
  }
}
