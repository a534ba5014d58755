/*
 * Turns the target class loader into a ClassResourceSource known to the integration. Constructors
 * that call super register the instance, a new findClass asks the integration for reloadable
 * classes, and the three resource methods are stubs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ReloadableClassLoaderProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    // Lets the injected source name IntegrationFactory and Resource without a package prefix.
    cp.importPackage("org.zeroturnaround.javarebel");

    clazz.addInterface(cp.get(ClassResourceSource.class.getName()));
    CtConstructor[] ctors = clazz.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      if (ctors[i].callsSuper()) {
        // The instance is passed twice, as the loader and as its own resource source; constructors
        // that delegate to this(...) are skipped, so registration happens once.
        ctors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
      }
    }
    // Lookup order is a class this loader already defined, then the integration's reloadable
    // class, then the superclass's findClass; a null from either of the first two steps falls
    // through to the next.
    clazz.addMethod(CtNewMethod.make("public Class findClass(String name) {"
        + "  Class result = findLoadedClass(name);"
        + "  if (result != null)"
        + "    return result;"
        + "  result = IntegrationFactory.getInstance().findReloadableClass(this, name);"
        + "  if (result != null)"
        + "    return result;"
        + "  return super.findClass(name);"
        + "}", clazz));

    // Because these return null, lookups through the interface never get a resource from this
    // loader.
    clazz.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {"
        + "  return null;}", clazz));
    clazz.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {"
        + "  return null;}", clazz));
    clazz.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {"
        + "  return null;}", clazz)); 
  }

}
