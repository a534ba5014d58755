/*
 * Uses Javassist to rewrite a class loader so it implements SapResourceSource and works with the
 * integration. Every declared constructor registers the new instance, wrapped in
 * SapClassResourceSourceImpl, which later calls back into the two getRebel methods added at the
 * end of process. The local class lookup first tries already defined classes and then reloadable
 * ones. The three resource methods, where present, serve replaced resources from the integration
 * before their own code runs.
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

public class SapResourceLoaderCBP extends JavassistClassBytecodeProcessor {

  private Logger log = LoggerFactory.getInstance();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use short names such as URL, Resource,
    // ResourceUtil and IntegrationFactory.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.sap");

    // The cast to SapResourceSource in the constructor code depends on this interface being added.
    ctClass.addInterface(cp.get(SapResourceSource.class.getName()));

    CtConstructor[] ctrArray = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctrArray.length; i++) {
      CtConstructor ctr = ctrArray[i];
      // insertAfter runs the registration once the constructor body has finished, and $0 is the
      // new loader itself.
      ctr.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new SapClassResourceSourceImpl((SapResourceSource) $0));");
    }

    // This lookup is not wrapped in a try, so a class without loadLocalClass makes process throw
    // NotFoundException, unlike the optional resource hooks below.
    CtMethod loadLocalClassMethod = ctClass.getDeclaredMethod("loadLocalClass");
    // Both checks run while holding the loader's monitor. When findLoadedClass and
    // findReloadableClass both return null, control falls through to the original body.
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
      // The lookup asks for the overload taking one String, and a class without it is skipped by
      // the empty catch.
      CtMethod getResMethod = ctClass.getDeclaredMethod("getLocalResource", cp.get(new String[] { String.class.getName() }));
      getResMethod.insertBefore(
          "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
    }

    try {
      CtMethod getResAsStreamMethod = ctClass.getDeclaredMethod("getLocalResourceAsStream", cp.get(new String[] { String.class.getName() }));
      // The integration yields a Resource, so ResourceUtil turns it into the InputStream this
      // method has to return.
      getResAsStreamMethod.insertBefore(
          "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return ResourceUtil.asInputStream(integration.findResource($0, $1));" +
          "}");
    } catch (NotFoundException e) {
    }

    try {
      CtMethod findLocalResSMethod = ctClass.getDeclaredMethod("findLocalResources", cp.get(new String[] {String.class.getName()}));
      findLocalResSMethod.insertBefore(
          "{" +
          "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResources($0, $1);" +
          "}");
    } catch (NotFoundException e) {
    }

    // A null URL from getLocalResource becomes a null Resource, so callers see "not found" rather
    // than an empty wrapper.
    CtMethod getRebelLocalResourceMethod = CtNewMethod.make(
        "public Resource getRebelLocalResource(String resourcePath) {" +
        "  URL url = getLocalResource(resourcePath);" +
        "  if (url == null) return null;" +
        "  return ResourceUtil.asResource(url);" +
        "}",
        ctClass);
    ctClass.addMethod(getRebelLocalResourceMethod);

    // The result of findLocalResources is turned into a URL array and each URL is wrapped in turn.
    // The output array therefore matches the URL count, and zero URLs give an empty array.
    CtMethod getRebelLocalResourcesMethod = CtNewMethod.make(
        "public Resource[] getRebelLocalResources(String resourcePath) {" +
        " URL[] urls = ResourceUtil.toURLs(findLocalResources(resourcePath));\n" +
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
