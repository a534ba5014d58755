/*
 * Instruments a module class loader class. Each instance registers with IntegrationFactory both as
 * a ClassResourceSource and as a modular class loader. ClassResourceSource lookups are answered
 * from the loader's own loadResourceLocal results. Two helpers turn that list of module resources
 * into a URL or an enumeration of URLs, and the interface methods wrap those with ResourceUtil.
 * ModuleLoaderCBP removes the registration when a module is unloaded.
 */
package org.zeroturnaround.javarebel.integration.base.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers all {@link ModuleClassLoader} instances in {@link IntegrationFactory}.
 *
 * @see org.zeroturnaround.javarebel.ClassResourceSource
 * @see org.zeroturnaround.javarebel.integration.base.jboss7.ModuleLoaderCBP
 *
 */
public class ModuleClassLoaderBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source use List, Vector, Iterator, IntegrationFactory,
    // Resource and ResourceUtil without package names.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface is added first because the constructor code casts $0 to ClassResourceSource.
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    // register all instances
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super get the code. A constructor that delegates with
      // this(...) reaches one that calls super, so each instance is registered once.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("" +
                "IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0);" +
                "IntegrationFactory.getInstance().registerModularClassLoader($0);"
        );
      }
    }

    processClassResourceSource(ctClass);
  }

  /**
   * __findLocalResource returns the URL of the first entry from loadResourceLocal, or null when
   * the list is null or empty.
   */
  private void processClassResourceSource(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Helper methods for local resource lookup
    ctClass.addMethod(CtNewMethod.make("public java.net.URL __findLocalResource(String name) {" +
            "  List list = loadResourceLocal(name);" +
            "  if (list != null && !list.isEmpty()) {" +
            "    return ((org.jboss.modules.Resource)list.get(0)).getURL();" +
            "  }" +
            "  return null;" +
            "}", ctClass));
    // Unlike the single lookup, this never returns null: a null list yields an empty enumeration.
    ctClass.addMethod(CtNewMethod.make("public java.util.Enumeration __findLocalResources(String name) {" +
            "  Vector result = new Vector();" +
            "  List list = loadResourceLocal(name);" +
            "  if (list != null) {" +
            "    for (Iterator i = list.iterator(); i.hasNext(); ) {" +
            "      result.add(((org.jboss.modules.Resource)i.next()).getURL());" +
            "    }" +
            "  }" +
            "  return result.elements();" +
            "}", ctClass));

    // ClassResourceSource implementation
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
            "  return ResourceUtil.asResource(__findLocalResource(name));" +
            "}", ctClass));
    // The result comes from ResourceUtil.asResources applied to the enumeration of local URLs.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil.asResources(__findLocalResources(name));" +
            "}", ctClass));
    // "a.b.C" maps to "a/b/C.class" and is then looked up locally.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
            "  return getLocalResource(className.replace('.', '/') + \".class\");" +
            "}", ctClass));
  }

}
