/*
 * Applies the same integration as SapResourceLoaderCBP to a multi-parent loader whose local
 * methods are named loadClassLocal, getResourceLocal, getResourceAsStreamLocal and
 * findResourcesLocal. Constructors register the loader with a SapClassResourceSourceImpl, local
 * class loading checks defined and reloadable classes first, and replaced resources are served
 * from the integration. The added getRebel methods read URLs from the loader's resource field
 * rather than through the instrumented methods.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SapResourceMultiParentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.sap");
    
    // The interface must be present for the (SapResourceSource) cast of $0 in the constructor hook
    // to succeed.
    ctClass.addInterface(pool.get(SapResourceSource.class.getName()));
    
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Registration is inserted with insertAfter, so it happens only after a constructor
      // completes normally.
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new SapClassResourceSourceImpl((SapResourceSource) $0));");
    }
    
    // This lookup is required: it returns an already-defined class, then a reloadable one, under
    // the loader's monitor, and only then falls through to the original body.
    ctClass.getDeclaredMethod("loadClassLocal").insertBefore("{" +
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
      // getDeclaredMethod without parameter types picks the method by name alone, and its first
      // argument is taken as the resource path.
      ctClass.getDeclaredMethod("getResourceLocal").insertBefore("{" +
          " org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          " if (integration.isResourceReplaced($0, $1))" +
          "   return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {}
    
    try {
      // Replaced resources are returned as a stream built by ResourceUtil.asInputStream from the
      // integration's URL.
      ctClass.getDeclaredMethod("getResourceAsStreamLocal").insertBefore("{" +
          " org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          " if (integration.isResourceReplaced($0, $1))" +
          "   return ResourceUtil.asInputStream(integration.findResource($0, $1));" +
          "}");
    } catch (NotFoundException e) {}
    
    try {
      // Here the path is the second argument, and results go into the enumeration field; the bare
      // return means the method is void, so replaced paths skip the loader's own collection.
      ctClass.getDeclaredMethod("findResourcesLocal").insertBefore("{" +
          " org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          " if (integration.isResourceReplaced($0, $2)) {" +
          "   enumeration.add(integration.findResources($0, $2));" +
          "   return;" +
          " }" +
          "}");
    } catch (NotFoundException e) {}
    
    // Queries the resource field directly, so the hooks above do not run for this lookup; a null
    // URL gives null.
    ctClass.addMethod(CtNewMethod.make("public Resource getRebelLocalResource(String resourcePath) { " +
        " URL url = resource.getURL(resourcePath);" +
        " if (url == null) return null;" +
        " return ResourceUtil.asResource(url);" +
        "}", ctClass));
    
    // Wraps each URL from resource.getURLs in order, so n URLs give an n-element array.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getRebelLocalResources(String resourcePath) {" +
        " URL[] urls = resource.getURLs(resourcePath);" +
        "\n Resource[] result = new Resource[urls.length];" +
        "\n    for (int i = 0; i < urls.length; i++) {" +
        "\n      result[i] = ResourceUtil.asResource(urls[i]);" +
        "\n    }" +
        "\n    return result;" +
        "}", ctClass));
  }

}
