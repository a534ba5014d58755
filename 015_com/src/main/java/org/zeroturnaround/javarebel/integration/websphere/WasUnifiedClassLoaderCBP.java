/*
 * Rewrites a class loader with Javassist so that it implements ClassResourceSource and registers
 * itself with the integration when it is built. It also makes findClass check already loaded and
 * reloadable classes before its own lookup. The two imported packages let the inserted source name
 * IntegrationFactory without qualification.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WasUnifiedClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));

    // Only constructors that call super get the registration, not ones that chain to this(...), so
    // each instance registers once, after its superclass part is set up.
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      if (ctConstructors[i].callsSuper()) {
        ctConstructors[i].insertAfter(
            "IntegrationFactory.getInstance().registerClassLoader($0, $0);");
      }
    }

    // $0 is the loader and $1 the requested name. A class that is already defined, or one the
    // integration supplies as reloadable, is returned at once; otherwise the original findClass
    // body runs unchanged.
    ctClass.getDeclaredMethod("findClass").insertBefore(
        "{" +
            "    Class result = findLoadedClass($1);" +
            "    if (result != null)" +
            "      return result;" +
            "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "    if (result != null)" +
            "      return result;" +
            "}");

    // All three added ClassResourceSource methods return null.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return null;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
        "  return null;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
        "  return null;" +
        "}", ctClass));
  }

}
