/*
 * Hooks the processed class's loadProperties method so that the file it loads is handed to the
 * property reloader for change monitoring.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConfigUtilCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");
    
    CtMethod m = ctClass.getDeclaredMethod("loadProperties");
    // $2 is loadProperties' second argument and must be a File for this call to compile. Because
    // the code is inserted after the body, a file is registered only when loadProperties returns
    // normally.
    m.insertAfter("HybrisPropertyReloader.getInstance().registerPropertyFile($2);");
  }
}
