/*
 * Rewrites a class loader class with Javassist before it is defined: it gains the
 * ClassResourceSource interface, registers itself with JRebel after each constructor that calls a
 * superclass constructor, and checks two sources in findClass before its own lookup runs. The two
 * imported packages let the injected source strings use short names such as IntegrationFactory and
 * Resource. The loader is registered as both the loader and its own resource source, but the three
 * added resource methods return null, so it never supplies a resource itself.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the processed class loader a ClassResourceSource, registers it with JRebel
 * on construction and lets findClass return already loaded or reloadable classes first.
 */
public class BundleDelegatingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Lazily filled cache of the ClassResourceSource Class, set on the first call to process and
   * reused afterwards.
   */
  static Class classResourceSourceClass;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    // The interface is resolved with Class.forName against this processor's loader and then
    // fetched from the pool by name; a missing class surfaces as NoClassDefFoundError from
    // classForName.
    ctClass.addInterface(cp.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for(int i = 0; i < constructors.length; i++) {
      // Only constructors that call super, not this(...), get the hook, so a chained constructor
      // does not register the same instance twice; $0 is the new loader.
      if(constructors[i].callsSuper()) {
        constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
      }
    }

    CtMethod loadMethod = ctClass.getDeclaredMethod("findClass");
    // The original findClass body runs only when both checks return null: first a class this
    // loader already defined under the name $1, then a reloadable class from JRebel.
    loadMethod.insertBefore(
      "Class result = findLoadedClass($1);"
      + "if (result != null) { "
      +   " return result;"
      +  "}"
      +  "result = IntegrationFactory.getInstance().findReloadableClass($0, $1);"
      +  "if (result != null) { "
      +   " return result;"
      +  "}"
    );

    // These bodies exist only to satisfy the added interface, and null means no resource is found.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) { "+
        " return null;"+
      "}",ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) { "+
        " return null;"+
      "}",ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) { "+
    " return null;"+
		  "}",ctClass));

  }
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException toReport) {
      // The checked exception is turned into an Error, keeping the cause, so the caller does not
      // have to declare it.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(toReport);
    }
  }
}
