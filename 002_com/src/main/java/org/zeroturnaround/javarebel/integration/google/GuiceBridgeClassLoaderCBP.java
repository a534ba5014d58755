/*
 * Turns a class loader class into one that the integration tracks. Each public constructor
 * registers the new loader together with a resource source. An added findClass then asks the
 * integration for a reloadable class before it defers to the superclass.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GuiceBridgeClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
      CtConstructor[] ctors = ctClass.getConstructors();

      for(int i = 0; i < ctors.length; ++i) {
         ctors[i].insertAfter("{  IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));}");
      }

      // While holding the loader's lock, an already loaded class is returned first and a
      // reloadable one second. Only when both are null does it fall back to super.findClass,
      // outside the lock.
      ctClass.addMethod(CtNewMethod.make("public Class findClass(String name) {  synchronized ($0) {    Class result = findLoadedClass($1);    if (result != null) {      return result;    }    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;  }  return super.findClass(name);}", ctClass));
   }
}
