/*
 * Rewrites a class loader class with Javassist so that every instance registers itself with the
 * integration factory once it is built. The registration uses a resource source that finds
 * resources through that same loader. It also adds a findClass that asks for reloadable classes
 * before it falls back to the superclass.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Make sure all GuiceBridgeClassLoaders are registered as ClassResourceSources.
 */
public class GuiceBridgeClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++)
    {
      // insertAfter code runs only when the constructor returns normally, so a loader whose
      // construction throws is not registered. $0 is the instance that was just built.
      ctConstructors[i]
      .insertAfter("{" + 
                   "  IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));" +
                   "}");
    }
    
    // Lookups run in this order: a class this loader already loaded, then the factory's reloadable
    // lookup, then super.findClass. Holding the loader's monitor serialises the first two steps
    // against other findClass calls on the same loader.
    ctClass.addMethod(CtNewMethod.make(
        "public Class findClass(String name) {" +
        "  synchronized ($0) {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result != null) {" +
        "      return result;" +
        "    }" +
        "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  }" +
        "  return super.findClass(name);" +
        "}", ctClass
    ));
  }
}
