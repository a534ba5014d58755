/*
 * Appends a call to ServerRunningLatch.count() to the end of the processed class's postConstruct,
 * so a normal return from that method supplies one of the three count-downs the latch waits for.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Counts down the server running latch once the application loader service is constructed.
 */
public class ApplicationLoaderServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // getDeclaredMethod throws NotFoundException if postConstruct is not declared in this class,
    // and that exception then leaves process.
    CtMethod postConstruct = ctClass.getDeclaredMethod("postConstruct");

    postConstruct.insertAfter("{"
      + serverRunningLatchName() + ".count();"
      + "}");
  }

  private String serverRunningLatchName() {
    return ServerRunningLatch.class.getName();
  }

}
