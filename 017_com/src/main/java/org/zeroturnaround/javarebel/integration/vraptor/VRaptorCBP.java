/*
 * Injects a call to VRaptorVersionDetector.detectVersion, passing the instance's runtime class, at
 * the end of init in any processed class that declares an init method.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class VRaptorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without init are left untouched. The detector Class is looked up once, cached in the
    // static field, and only its name is spliced into the injected source.
    CBPs.process(pool, ctClass).
        skipIfNoMethod("init").
        insertAfter("init", (vRaptorVersionDetectorClass == null ? (vRaptorVersionDetectorClass = classForName("org.zeroturnaround.javarebel.vraptor.VRaptorVersionDetector")) : vRaptorVersionDetectorClass).getName()
            + ".detectVersion(this.getClass());");
  }
  static Class vRaptorVersionDetectorClass;

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
      // The checked lookup failure is rethrown as a linkage error that keeps the original
      // exception as its cause.
      throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
    }
  }
}
