/*
 * Rewrites a WebSphere unified class loader class with Javassist so JRebel registers it and
 * consults reloadable classes before the original findClass body. Constructors that call super
 * register the instance once construction ends, and findClass gets a prefix with no lock and no
 * transformer check. The added ClassResourceSource methods all return null, so the loader reports
 * no resources of its own.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WasUnifiedClassLoaderCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * Filled lazily by the ternary lookup below and reused after the first resolution.
   */
  static Class resourceSourceClass;
  
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    ctClass.addInterface(classPool.get((resourceSourceClass == null ? (resourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : resourceSourceClass).getName()));
    
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Constructors delegating to this(...) are skipped, so registration happens once per
      // instance.
      if (!ctConstructors[i].callsSuper()) continue;
      
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
    }

    CtMethod methodFindClass = ctClass.getDeclaredMethod("findClass");
    StringBuffer sbFindClass = new StringBuffer();
    // An already loaded class wins, then a reloadable one; when both are null the original body
    // runs.
    sbFindClass.append(
      "{" +
      "    Class result = findLoadedClass($1);" +
      "    if (result != null)" + 
      "      return result;" +
      "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" + 
      "    if (result != null)" + 
      "      return result;" +
      "}"
    );
    methodFindClass.insertBefore(sbFindClass.toString());

    // Returning null for every lookup keeps this loader out of JRebel's resource searches.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      "  return null;" +
      "}"
      , ctClass
      ));

    ctClass.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) {" +
      "  return null;" +
      "}"
      , ctClass
      ));
 
    ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {" +
      "  return null;" +
      "}"
      , ctClass
      ));
  }

  /**
   * A missing class surfaces as NoClassDefFoundError carrying the ClassNotFoundException as cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
