/*
 * Makes the patched class implement JrSource by adding the interface alone. No methods are added,
 * so JrSource's four methods are served by whatever methods of those signatures the class already
 * declares.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ByteArraySourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public ByteArraySourceCBP() {}
  
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(pool.get(org.zeroturnaround.javarebel.integration.weblogic.JrSource.class.getName()));
  }
}
