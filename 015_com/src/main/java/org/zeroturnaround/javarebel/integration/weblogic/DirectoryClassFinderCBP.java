/*
 * Empties the body of indexFiles so that the method does no work. When the class has no such
 * method, the NotFoundException is swallowed and the class stays as it is.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DirectoryClassFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public DirectoryClassFinderCBP() {}
  
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("indexFiles");
      m.setBody("{}");
    } catch (NotFoundException localNotFoundException) {}
  }
}
