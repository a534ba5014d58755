/*
 * Appends a countDown call on the ServerRunningLatch class to the end of the server's start
 * method. The method is found by trying start, startInternal and doStart in that order. The latch
 * class is loaded once through loadClass and cached in a static field, and only its name is
 * spliced into the injected source.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardServerStartCBP extends JavassistClassBytecodeProcessor {

  static Class serverRunningLatchClass;

  @SuppressWarnings("unused")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod startMethod = null;

    // the start method name differs between server versions
    try {
      startMethod = ctClass.getDeclaredMethod("start");
    } catch (NotFoundException ex) {
      try {
        startMethod = ctClass.getDeclaredMethod("startInternal");
      } catch (NotFoundException e) {
        // A NotFoundException from this last attempt propagates out of process.
        startMethod = ctClass.getDeclaredMethod("doStart");
      }
    }

    // Code added by insertAfter in this form runs only on a normal return, so a start that throws
    // does not count the latch down.
    startMethod.insertAfter((serverRunningLatchClass == null ? (serverRunningLatchClass = loadClass("org.zeroturnaround.javarebel.integration.generic.ServerRunningLatch")) : serverRunningLatchClass).getName() + ".countDown();");
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
