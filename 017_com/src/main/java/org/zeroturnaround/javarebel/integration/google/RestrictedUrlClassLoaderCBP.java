/*
 * Appends code to every constructor of the processed class, so each new instance registers itself
 * with the integration, backed by a RestrictedClassResourceSource over that same loader.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RestrictedUrlClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl1, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    CtConstructor[] constructors = ctClass.getConstructors();
    String code = "{" +
        "  IntegrationFactory.getInstance().registerClassLoader($0, new RestrictedClassResourceSource($0));" + 
        "}";
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // insertAfter places the registration after the constructor body, so $0 is fully constructed
      // when it is registered.
      constructor.insertAfter(code);
    }
  }
}
