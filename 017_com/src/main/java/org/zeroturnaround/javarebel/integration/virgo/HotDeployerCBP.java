/*
 * Makes doStart call ServerRunningLatch.count after it returns.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HotDeployerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass classToPatch) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod ctMethod = classToPatch.getDeclaredMethod("doStart");
    // count down the server running latch
    String code = "{" + ServerRunningLatch.class.getName() + ".count();" + "}";

    // This supplies one of the two counts the latch waits for; the other comes from the
    // kernelStarted patch. If each runs once, the event fires after whichever finishes last.
    ctMethod.insertAfter(code);
  }
}
