/*
 * Adapts a temporary class loader to the reloading runtime. Constructors register the loader with
 * IntegrationFactory as its own resource source, disable plugins for it and log its creation.
 * loadClass(String, boolean) first returns a class that is already loaded or reloadable.
 * skip(String) answers true for the runtime's system classes. The added methods serve class
 * resources through ResourceUtil and return null for local resources and findResource.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OpenEjbTempClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Needed because the constructor code passes this as the resource source in
    // registerClassLoader(this, this).
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));

    for (CtConstructor constructor : cc.getDeclaredConstructors()) {
      // Only constructors that call super rather than this(...) are patched, so each new loader is
      // registered and logged once.
      if (constructor.callsSuper()) {
        constructor.insertAfter (
            "{"
                + "  IntegrationFactory.getInstance().registerClassLoader(this, this);"
                + "  IntegrationFactory.getInstance().disablePlugins(this);"
                + "  LoggerFactory.getLogger(\"OpenEJB\").info(\"Created new {} for parent {} with embedded: \" + embedded + \" and parentURLClassLoader: \" + parentURLClassLoader, MiscUtil.identityToString($0), MiscUtil.identityToString($1));"
                + "}"
            );
      }
    }

    // Runs before the original body. A class this loader has already defined is returned first,
    // then one from findReloadableClass. A null name, or a miss in both lookups, falls through to
    // the original loading.
    CtMethod findClass = cc.getDeclaredMethod("loadClass", pool.get(new String[]{String.class.getName(), boolean.class.getName()}));
    findClass.insertBefore(
        "if (name != null) {"
            + "  Class result = findLoadedClass(name);"
            + "  if (result != null)"
            + "    return result;"
            + "  result = IntegrationFactory.getInstance().findReloadableClass(this, name);"
            + "  if (result != null)"
            + "    return result;"
            + "}");

    // Names that isRebelSystemClass accepts get true before the original test runs. Other names
    // keep the original answer.
    CtMethod skip = cc.getDeclaredMethod("skip", pool.get(new String[]{String.class.getName()}));
    skip.insertBefore(
        "if (MiscIntegrationFactory.getInstance().isRebelSystemClass($1)) {"
            + "  return true;"
            + "}");

    // Added to satisfy ClassResourceSource; class lookups are delegated to ResourceUtil with this
    // loader.
    cc.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {"
            + "  return ResourceUtil.getClassResource(this, className);"
            + "}", cc));

    cc.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {"
            + "  return null;"
            + "}", cc));

    cc.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {"
        + "  return null;"
        + "}", cc));

    // Overrides ClassLoader.findResource so that this loader itself finds no resource for any
    // name.
    cc.addMethod(CtNewMethod.make(
        "public java.net.URL findResource(String name) {"
        + "  return null;"
        + "}", cc));
  }
}
