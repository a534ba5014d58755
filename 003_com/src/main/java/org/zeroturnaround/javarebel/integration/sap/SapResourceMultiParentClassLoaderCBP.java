/*
 * Applies the same Javassist rewrite to a multi-parent class loader whose local methods carry
 * other names. Each constructor registers the loader with the integration through
 * SapClassResourceSourceImpl. loadClassLocal first returns already defined or reloadable classes.
 * getResourceLocal, getResourceAsStreamLocal and findResourcesLocal, where present, serve replaced
 * resources first. The added getRebel methods read URLs from the loader's resource member instead
 * of calling its lookup methods.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SapResourceMultiParentClassLoaderCBP extends JavassistClassBytecodeProcessor {

  private Logger log = LoggerFactory.getInstance();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.sap");

    // The interface must be present for the cast in the injected constructor code and for the
    // getRebel methods added below.
    ctClass.addInterface(cp.get(SapResourceSource.class.getName()));

    CtConstructor[] ctrArray = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctrArray.length; i++) {
      CtConstructor ctr = ctrArray[i];
      // The registration runs after each constructor completes, so the loader is fully built
      // before the integration gets it.
      ctr.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new SapClassResourceSourceImpl((SapResourceSource) $0));");
    }

    // The lookup is by name only and is not caught, so a class without loadClassLocal makes
    // process fail.
    CtMethod loadLocalClassMethod = ctClass.getDeclaredMethod("loadClassLocal");
    // Lookups go through the loader's monitor. A null from both checks lets the original
    // loadClassLocal body run.
    loadLocalClassMethod.insertBefore(
        "{ synchronized ($0) {" +
        "    Class result =" +
        "      findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result =" +
        "       org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
        "        .findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "}}");

    try {
      // These lookups match by name alone, with no parameter types, and an absent method is passed
      // over by the empty catch.
      CtMethod getResMethod = ctClass.getDeclaredMethod("getResourceLocal");
      getResMethod.insertBefore(
          "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
    }

    try {
      CtMethod getResAsStreamMethod = ctClass.getDeclaredMethod("getResourceAsStreamLocal");
      getResAsStreamMethod.insertBefore(
          "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return ResourceUtil.asInputStream(integration.findResource($0, $1));" +
          "}");
    } catch (NotFoundException e) {
    }

    try {
      CtMethod findLocalResSMethod = ctClass.getDeclaredMethod("findResourcesLocal");
      // Here the resource name is the second argument ($2). A replaced resource has the
      // integration's results added to enumeration, and the method then returns early, so the
      // original local search is skipped.
      findLocalResSMethod.insertBefore(
          "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $2)) {" +
          "    enumeration.add(integration.findResources($0, $2));" +
          "    return;" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
    }

    // The URL comes from the loader's resource member. A null URL becomes a null Resource.
    CtMethod getRebelLocalResourceMethod = CtNewMethod.make(
        "public Resource getRebelLocalResource(String resourcePath) {" +
        "  URL url = resource.getURL(resourcePath);" +
        "  if (url == null) return null;" +
        "  return ResourceUtil.asResource(url);" +
        "}",
        ctClass);
    ctClass.addMethod(getRebelLocalResourceMethod);

    // getURLs on resource supplies the array. Each URL is wrapped one to one, so an empty array
    // gives an empty result.
    CtMethod getRebelLocalResourcesMethod = CtNewMethod.make(
        "public Resource[] getRebelLocalResources(String resourcePath) {" +
        " URL[] urls = resource.getURLs(resourcePath);\n" +
        " Resource[] result = new Resource[urls.length];\n" +
        "    for (int i = 0; i < urls.length; i++) {\n" +
        "      result[i] = ResourceUtil.asResource(urls[i]);\n" +
        "    }\n" +
        "    return result;" +
        "}",
        ctClass);
    ctClass.addMethod(getRebelLocalResourcesMethod);
  }

}
