/*
 * Instruments a resource class loader with Javassist so that it implements SapResourceSource and
 * cooperates with IntegrationFactory. Each constructor registers the new loader together with a
 * SapClassResourceSourceImpl wrapping it. loadLocalClass first consults already-defined and
 * reloadable classes, and three resource methods return the integration's copy when it reports the
 * resource as replaced. The two added getRebel methods build Resource values from the loader's own
 * getLocalResource and findLocalResources, and SapClassResourceSourceImpl forwards to these
 * methods.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SapResourceLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as URL, Resource,
    // ResourceUtil and IntegrationFactory.
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.sap");
    
    // Adding the interface is what makes the (SapResourceSource) cast of $0 in the constructor
    // hook succeed at run time.
    ctClass.addInterface(pool.get(SapResourceSource.class.getName()));
    
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // insertAfter runs the registration only when a constructor returns normally, so a loader
      // whose construction throws is not registered.
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new SapClassResourceSourceImpl((SapResourceSource) $0));");
    }
    
    // Inside the loader's monitor, a class this loader has already defined is returned first, then
    // one from findReloadableClass; the original body runs only when both are null. This hook is
    // not optional: without loadLocalClass, getDeclaredMethod throws NotFoundException out of
    // process.
    ctClass.getDeclaredMethod("loadLocalClass").insertBefore("{" +
        " synchronized ($0) {" +
        "   Class result = " +
        "     findLoadedClass($1);" +
        "   if (result != null)" +
        "     return result;" +
        "   result = " +
        "      org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
        "       .findReloadableClass($0, $1);" +
        "   if (result != null)" +
        "     return result;" +
        "}}");
    
    try {
      // When the integration reports the path as replaced, its URL is returned and the loader's
      // own lookup is bypassed; the empty catch skips classes that lack getLocalResource(String).
      ctClass.getDeclaredMethod("getLocalResource", new CtClass[]{pool.get(String.class.getName())}).insertBefore("{" +
          " org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          " if (integration.isResourceReplaced($0, $1))" +
          "   return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {}
    
    try {
      // Same check as above, with the found resource turned into a stream by
      // ResourceUtil.asInputStream.
      ctClass.getDeclaredMethod("getLocalResourceAsStream", new CtClass[]{pool.get(String.class.getName())}).insertBefore("{" +
          " org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          " if (integration.isResourceReplaced($0, $1))" +
          "   return ResourceUtil.asInputStream(integration.findResource($0, $1));" +
          "}");
    } catch (NotFoundException e) {}
    
    try {
      // For replaced paths, the result of integration.findResources is returned in place of the
      // loader's own enumeration.
      ctClass.getDeclaredMethod("findLocalResources", new CtClass[]{pool.get(String.class.getName())}).insertBefore("{" +
          " org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          " if (integration.isResourceReplaced($0, $1))" +
          "   return integration.findResources($0, $1);" +
          "}");
    } catch (NotFoundException e) {}
    
    // Calls the already-instrumented getLocalResource, so its replaced-resource check runs first;
    // a null URL yields null.
    ctClass.addMethod(CtNewMethod.make("public Resource getRebelLocalResource(String resourcePath) { " +
        " URL url = getLocalResource(resourcePath);" +
        " if (url == null) return null;" +
        " return ResourceUtil.asResource(url);" +
        "}", ctClass));
    
    // Converts the findLocalResources enumeration to URLs and wraps each one in order; for
    // example, two URLs give a two-element array, and none gives an empty array.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getRebelLocalResources(String resourcePath) {" +
        " URL[] urls = ResourceUtil.toURLs(findLocalResources(resourcePath));" +
        "\n Resource[] result = new Resource[urls.length];" +
        "\n    for (int i = 0; i < urls.length; i++) {" +
        "\n      result[i] = ResourceUtil.asResource(urls[i]);" +
        "\n    }" +
        "\n    return result;" +
        "}", ctClass));
  }

}
