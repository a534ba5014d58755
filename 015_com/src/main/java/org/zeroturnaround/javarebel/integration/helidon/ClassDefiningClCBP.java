/*
 * Rewrites a class loader class so the class-reloading runtime can drive it. The class gains the
 * ClassResourceSource interface. Each constructor that calls super registers the new instance with
 * the integration factory and disables plugins for it. Four compiled methods are then added:
 * findClass defers to the factory's reloadable-class lookup and throws ClassNotFoundException when
 * that lookup returns null, getClassResource delegates to ResourceUtil, and both local-resource
 * methods return null.
 */
package org.zeroturnaround.javarebel.integration.helidon;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassDefiningClCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source snippets below use short names such as
    // IntegrationFactory, ResourceUtil and Resource.
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.apache.aries.proxy.impl.interfaces");
    
    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));

    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super are changed, so a constructor delegating through
      // this(...) does not register the same instance twice.
      if (constructor.callsSuper()) {
        constructor.insertAfter("{" +
            "  IntegrationFactory.getInstance().registerClassLoader(this, this);" +
            "  IntegrationFactory.getInstance().disablePlugins(this);" +
            "}"
        );
      }
    }
    CtMethod method = CtNewMethod.make(
        "protected Class findClass(String name) throws ClassNotFoundException {" +
        "  Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result != null)" +
        "    return result;" +
        "  throw new ClassNotFoundException($1);" +
        "}", ctClass);
    ctClass.addMethod(method);

    method = CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return ResourceUtil.getClassResource(this, className);" + "}", ctClass);
    ctClass.addMethod(method);

    method = CtNewMethod.make("public Resource getLocalResource(String name) {" +
        "  return null;" + "}", ctClass);
    ctClass.addMethod(method);
    method = CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
        "  return null;" + "}", ctClass);
    ctClass.addMethod(method);
  }

}
