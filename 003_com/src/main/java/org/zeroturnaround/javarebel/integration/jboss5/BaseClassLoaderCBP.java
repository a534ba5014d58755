/*
 * Patches a class loader so it registers with the Integration as a ClassResourceSource and gives
 * the Integration the first say over local class and resource lookups. Each constructor registers
 * the loader after its body has run. loadClassLocally, getResourceLocally and getResourcesLocally
 * each get code inserted before the original logic. Three added methods expose the loader's policy
 * resources as Resource objects.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderCBP
  extends JavassistClassBytecodeProcessor
{
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.classloader.plugins");

    // The interface must be present before the constructor code casts $0 to it and before the
    // three methods that implement it are added.
    ctClass.addInterface(cp.get(
      ClassResourceSource.class.getName()));

    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++)
    {
      CtConstructor c = (CtConstructor)constructors[i];
      // Registration happens after the constructor body, so fields such as policy are already set.
      c.insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    CtMethod m = ctClass.getMethod("loadClassLocally", "(Ljava/lang/String;Z)Ljava/lang/Class;");
    // An already loaded class is returned first. A reloadable class found by the Integration is
    // recorded in loadedClasses by name and then returned. If neither is found, the original
    // loading continues.
    m.insertBefore(
      "      Class result2 = isLoadedClass(name, trace);\n      if (result2 != null) {\n         return result2;\n\t\t}      result2 =         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()          .findReloadableClass($0, $1);      if (result2 != null) {\t\t\t$0.loadedClasses.put($1, $1);        return result2;}");

    m = ctClass.getMethod("getResourceLocally", "(Ljava/lang/String;Z)Ljava/net/URL;");
    // A replaced resource short-circuits the lookup. Otherwise the original getResourceLocally
    // runs.
    m.insertBefore(
      "{      org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();      if (integration.isResourceReplaced($0, $1))        return integration.findResource($0, $1);    }");

    // The overload is selected by its parameter types (String, Set, boolean), because the method
    // is found by declared signature.
    m = ctClass.getDeclaredMethod("getResourcesLocally", 
      cp.get(new String[] { String.class.getName(), Set.class.getName(), boolean.class.getName() }));

    // Replaced resources are copied into the caller's set $2. The inserted code does not return,
    // so the original lookup still runs and adds to the same set.
    m.insertBefore(
      "{      org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();      if (integration.isResourceReplaced($0, $1)) {List result = new ArrayList();\nEnumeration resources = integration.findResources($0, $1);\n\t\twhile (resources.hasMoreElements())\n\t\t\tresult.add(resources.nextElement());        $2.addAll(result);    }}");

    // Class names are converted to paths by ClassLoaderUtils, and the lookup goes straight to
    // policy rather than through the patched methods.
    m = CtNewMethod.make(
      "public Resource getClassResource(String className) {final String resourcePath = ClassLoaderUtils.classNameToPath(className); URL url = policy.getResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}", ctClass);

    ctClass.addMethod(m);

    m = CtNewMethod.make("public Resource getLocalResource(String resourcePath) { URL url = policy.getResource(resourcePath); if (url == null) return null;\n return ResourceUtil.asResource(url);}", ctClass);

    ctClass.addMethod(m);

    // An empty result set yields null, not an empty array. Non-empty sets are wrapped one URL per
    // Resource, in the set's iteration order.
    m = CtNewMethod.make(
      "public Resource[] getLocalResources(String resourcePath) { HashSet urlSet = new HashSet(); policy.getResources(resourcePath, urlSet); if (urlSet.size() == 0) return null;\n URL[] urls = (URL[]) urlSet.toArray(new URL[urlSet.size()]);\n Resource[] result = new Resource[urls.length];\n    for (int i = 0; i < urls.length; i++) {\n      result[i] = ResourceUtil.asResource(urls[i]);\n    }\n    return result;}", ctClass);

    ctClass.addMethod(m);
  }
}
