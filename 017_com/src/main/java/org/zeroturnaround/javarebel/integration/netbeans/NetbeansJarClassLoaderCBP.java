/*
 * Rewrites a NetBeans JAR class loader so the JRebel integration knows about it: constructors
 * register the loader, destroy unregisters it, doLoadClass first asks for a reloadable class, and
 * resource lookups return the integration's answer when it reports the resource as replaced. When
 * the loader lacks findResources(String), it registers itself as its own ClassResourceSource and
 * the needed resource methods are generated from findResource and simpleFindResources.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * CBP for jarclassloader.
 */
public class NetbeansJarClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    cc.addInterface(pool.get(ClassResourceSource.class.getName()));
    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));

    // Decides both which resource source the constructors register and which enumeration method is
    // patched below.
    boolean supportsFindResources = true;
    try {
      cc.getDeclaredMethod("findResources", new CtClass[] { pool.get(String.class.getName()) });
    } catch (NotFoundException e) {
      // findResources(String) is not declared by this class loader
      supportsFindResources = false;
    }

    // Appended code runs once each original constructor body finishes, so $0 is fully built when
    // it is registered.
    for (CtConstructor c : cc.getConstructors()) {
      if (supportsFindResources) {
        c.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
      } else {
        // Relies on the getLocalResource, getLocalResources and getClassResource methods added at
        // the end of this method.
        c.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
      c
          .insertAfter("IntegrationFactory.getInstance().registerModularClassLoader($0);"
              + "addCoveredPackages(Arrays.asList(new String[]{\"com.talnolio.javarebel\", \"com.talnolio.javarebel.gen\"}));");
    }

    // Unregistering runs before the original destroy body; a loader without destroy() makes
    // getDeclaredMethod throw NotFoundException and stops processing.
    cc.getDeclaredMethod("destroy").insertBefore("{  IntegrationFactory.getInstance().unregisterClassLoader($0);}");

    CtMethod m;

    // $2 is the second String argument; a null result or a ClassNotFoundException falls through to
    // the loader's own lookup.
    m = cc.getMethod("doLoadClass", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");
    m
        .insertBefore("{try {"
            + "\tClass c = IntegrationFactory.getInstance().findReloadableClass($0, $2);"
            + "\tif (c != null) return c;"
            + "} catch (ClassNotFoundException e) {}"
            + "}");

    // The original lookup runs only when the integration does not report the resource as replaced.
    m = cc.getDeclaredMethod("findResource", pool.get(new String[] { String.class.getName() }));
    m.insertBefore("{"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced($0, $1))" + "    return integration.findResource($0, $1);}");

    // Patches findResources when declared, otherwise simpleFindResources, with the same
    // replacement check.
    m = cc.getDeclaredMethod(supportsFindResources ? "findResources" : "simpleFindResources",
        pool.get(new String[] { String.class.getName() }));
    m
        .insertBefore("{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced($0, $1))"
            + "    return integration.findResources($0, $1);}");

    if (!supportsFindResources) {
      cc
          .addMethod(
              CtNewMethod
                  .make("public Resource getLocalResource(String resourcePath) {"
                      + "URL url = findResource(resourcePath);"
                      + "if (url == null) return null;"
                      + "return ResourceUtil.asResource(url);"
                      + "}",
                      cc));
      // Returns null rather than an empty array when the enumeration is null or empty.
      cc
          .addMethod(
              CtNewMethod
                  .make("public Resource[] getLocalResources(String resourcePath) {"
                      + "Enumeration en = simpleFindResources(resourcePath);"
                      + "if (en == null || !en.hasMoreElements()) return null;"
                      + "URL[] urls = ResourceUtil.toURLs(en);"
                      + "Resource[] result = new Resource[urls.length];"
                      + "for (int i = 0; i < urls.length; i++) {"
                      + "  result[i] = ResourceUtil.asResource(urls[i]);"
                      + "}"
                      + "return result;"
                      + "}",
                      cc));
      // Maps a class name to its class file path, e.g. com.example.Foo becomes
      // com/example/Foo.class.
      cc
          .addMethod(
              CtNewMethod
                  .make("public Resource getClassResource(String className) {"
                      + "return getLocalResource(className.replace('.', '/') + \".class\");"
                      + "}",
                      cc));
    }
  }

}
