/*
 * Appends a call to this package's ServerRunningLatch.count() to the processed class's done
 * method, so each normal return from done counts the latch down once.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BootstrapListenerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = clazz.getDeclaredMethod("done");
    StringBuffer buf = new StringBuffer();
    buf.append(ServerRunningLatch.class.getName());
    buf.append(".count();");
    m.insertAfter(buf.toString());
  }
}
