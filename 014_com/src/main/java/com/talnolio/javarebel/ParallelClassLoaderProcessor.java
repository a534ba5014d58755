/*
 * When the parallel-loader feature flag is on, every constructor of the class is made to end by
 * setting the instance's isParallelClassLoader field to false; with the flag off the class is left
 * as it is.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ParallelClassLoaderProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    if(FeatureFlags.isParallelLoaderEnabled()) {
      CtConstructor[] ctors = clazz.getDeclaredConstructors();
      for (int i = 0; i < ctors.length; i++) {
        // insertAfter runs after the original body, so this assignment overrides any value the
        // constructor set.
        ctors[i].insertAfter("$0.isParallelClassLoader = false;");
      }
    }
  }
}
