/*
 * Makes the processed class's own getClassLoader hand each loader it returns to the
 * configuration's exclude filter before returning it. A class that only inherits that method is
 * left unchanged.
 */
package org.zeroturnaround.javarebel.integration.javac;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JavacBaseFileManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    try {
        CtMethod classLoaderMethod = cc.getDeclaredMethod("getClassLoader");
        // $_ is the value about to be returned, so the call sees every loader this method hands
        // out.
        classLoaderMethod.insertAfter("ConfigurationFactory.getInstance().addExcludeFilter($_);");
  }
  catch (NotFoundException e) {
      // no getClassLoader declared here, nothing to patch
  }
}
}
