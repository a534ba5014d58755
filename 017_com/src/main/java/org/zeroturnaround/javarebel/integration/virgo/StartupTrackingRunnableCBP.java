/*
 * Patches kernelStarted to call ServerRunningLatch.count after it returns, giving the latch one of
 * its two counts alongside the doStart patch.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StartupTrackingRunnableCBP extends JavassistClassBytecodeProcessor {

  /** {@inheritDoc} */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // getDeclaredMethod finds only a method declared on this class and throws NotFoundException
    // otherwise.
    CtMethod ctMethod = ctClass.getDeclaredMethod("kernelStarted");
    // count down the server running latch
    String code = "{" +
                    ServerRunningLatch.class.getName() + ".count();" +
                  "}";
    // The count runs only on normal return, so a kernelStarted that throws never counts the latch
    // down.
    ctMethod.insertAfter(code);
  }
}
