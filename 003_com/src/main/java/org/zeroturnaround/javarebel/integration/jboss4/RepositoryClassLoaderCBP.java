/*
 * Patches a class loader so it registers itself with the Integration, exposes its classes and
 * resources through ClassResourceSource, and consults the Integration before its normal lookups.
 * Each constructor registers the new loader once its own body has run. findClass and
 * findResourcesLocally first check for reloadable classes or replaced resources. A new
 * findResource override does the same for single resources. The getClassResource, getLocalResource
 * and getLocalResources methods are added to wrap the found URLs as Resource objects. If the
 * loader has an addURL method, it reinitializes the loader after each call.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RepositoryClassLoaderCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    // These imports let the source strings below use short names such as URL, Integration and
    // ResourceUtil.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.jboss.classloader.plugins");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface is added before the methods it declares, and the constructor code casts $0 to
    // it.
    ctClass.addInterface(cp.get(
      ClassResourceSource.class.getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++)
    {
      CtConstructor c = (CtConstructor)constructors[i];
      // insertAfter runs after the constructor body, so the loader is fully initialised when it is
      // registered.
      c.insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    CtMethod m = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // The check runs under the loader's monitor. An already loaded class is returned first, which
    // prevents a second definition of the same name. Only after that is a reloadable version asked
    // for. If both are null, the original findClass body runs.
    m.insertBefore(
      "{   synchronized ($0) {      Class result =        findLoadedClass($1);      if (result != null)        return result;      result =         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()          .findReloadableClass($0, $1);      if (result != null)        return result;    }}");

    // Added as a new method, so findResource calls made by getClassResource and getLocalResource
    // also see replaced resources.
    m = CtNewMethod.make(
      "protected URL findResource(String name) {\n      Integration integration = IntegrationFactory.getInstance();      if (integration.isResourceReplaced($0, name))        return integration.findResource($0, name);    return super.findResource(name);}", ctClass);

    ctClass.addMethod(m);

    m = ctClass.getDeclaredMethod(
      "findResourcesLocally");
    // When the resource is replaced, the Integration's enumeration is returned and the original
    // local search is skipped.
    m.insertBefore(
      "{      Integration integration = IntegrationFactory.getInstance();      if (integration.isResourceReplaced($0, $1))        return integration.findResources($0, $1);\n}");


    // The class name is mapped to a path before lookup, so com.a.B becomes com/a/B.class.
    m = CtNewMethod.make(
      "public Resource getClassResource(String className) { final String resourcePath = className.replace('.', '/') + \".class\"; URL url = findResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}", ctClass);
    ctClass.addMethod(m);

    m = CtNewMethod.make(
      "public Resource getLocalResource(String resourcePath) { URL url = findResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}", ctClass);
    ctClass.addMethod(m);

    // This uses the patched findResourcesLocally, so replaced resources appear here too. An empty
    // enumeration gives an empty array.
    m = CtNewMethod.make(
      "public Resource[] getLocalResources(String resourcePath) { URL[] urls = ResourceUtil.toURLs(findResourcesLocally(resourcePath));\n Resource[] result = new Resource[urls.length];\n    for (int i = 0; i < urls.length; i++) {\n      result[i] = ResourceUtil.asResource(urls[i]);\n    }\n    return result;}", ctClass);
    ctClass.addMethod(m);
    try
    {
      // addURL is optional. If it is absent, the NotFoundException is swallowed and processing
      // ends normally.
      m = ctClass.getDeclaredMethod("addURL");
      m.insertAfter(
        "{   IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    }
    catch (NotFoundException ex)
    {
    }
  }
}
