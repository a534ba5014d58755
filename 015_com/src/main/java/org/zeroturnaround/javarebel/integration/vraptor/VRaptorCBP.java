/*
 * Appends a call to VRaptorVersionDetector.detectVersion at the end of the processed class's init
 * method, after CBPs.process is told to skip classes without an init method.
 */
package org.zeroturnaround.javarebel.integration.vraptor;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.vraptor.VRaptorVersionDetector;

public class VRaptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    // The inserted source runs inside the patched instance, so this.getClass() passes the runtime
    // subclass.
    CBPs.process(pool, ctClass)
        .skipIfNoMethod("init")
        .insertAfter("init", VRaptorVersionDetector.class.getName()+".detectVersion(this.getClass());");
  }

}
