package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

import com.talnolio.jrebelbase.util.BootstrapPath;

public class BootstrapRemovingProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Makes pathToURLs pass its first argument through BootstrapPath.removeRebelBootstrap before
    // the original body runs. Throws if the class declares no such method.
    CtMethod ctMethod = ctClass.getDeclaredMethod("pathToURLs");

    ctMethod.insertBefore("{  $1 = " + BootstrapPath.class.getName() + ".removeRebelBootstrap($1);}");
  }
}
