/*
 * Patches WebSphere's application class loading service so that each call to
 * createTopLevelClassLoader starts by calling setDelegateToParentAfterCheckingLocalClasspath(true)
 * on the class's config field, before the loader is built.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Forcing WebSphere to set setDelegateToParentAfterCheckingLocalClasspath on application loaders.
 */
public class AppClassLoadingServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod ctMethod = ctClass.getDeclaredMethod("createTopLevelClassLoader");
    ctMethod.insertBefore("config.setDelegateToParentAfterCheckingLocalClasspath(true);");
  }
}
