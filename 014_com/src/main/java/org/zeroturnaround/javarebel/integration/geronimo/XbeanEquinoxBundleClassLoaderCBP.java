/*
 * Makes an Equinox bundle class loader a ClassResourceSource whose resource methods return null,
 * and routes its loadClass through the IntegrationFactory. Constructors that call super register
 * the new loader with the factory. loadClass first returns an already-loaded or reloadable class,
 * and only when both are null does the original lookup run.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class XbeanEquinoxBundleClassLoaderCBP extends JavassistClassBytecodeProcessor {
  /**
   * Cached separately from JarFileClassLoaderCBP's field, though both fill it through its
   * classForName.
   */
  static Class classResourceSourceClass;
  
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    ctClass.addInterface(pool.get((classResourceSourceClass == null ? classResourceSourceClass = JarFileClassLoaderCBP.classForName("org.zeroturnaround.javarebel.ClassResourceSource") : classResourceSourceClass).getName()));

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Constructors that delegate with this(...) are skipped, so each object is registered once,
      // by the constructor in its chain that calls super.
      if (ctConstructors[i].callsSuper()) {
        ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
      }
    }
    
    // The method is picked by name alone; if no loadClass is declared here, NotFoundException
    // propagates and process fails.
    CtMethod loadClass = ctClass.getDeclaredMethod("loadClass");
    loadClass.insertBefore(
          "{" +
          "  Class result = " +
          "    findLoadedClass($1);" +
          "  if (result != null)" +
          "    return result;" +
          "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "  if (result != null)" +
          "    return result;" +
          "}");
    // These three added methods satisfy the interface but return null, so this loader offers no
    // class or resource locations.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "  return null;" +
        "}",
        ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  return null;" +
        "}",
        ctClass
    ));
    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  return null;" +
        "}",
        ctClass
    ));
  }
  
}
