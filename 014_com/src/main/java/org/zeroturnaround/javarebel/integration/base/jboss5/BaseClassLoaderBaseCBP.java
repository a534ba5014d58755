/*
 * Instruments a class loader class so that each instance registers with IntegrationFactory after
 * construction and is unregistered when shutdownClassLoader is called. The class gains
 * ClassResourceSource and JBoss5ResourceSource methods built on its policy field. Lookups work in
 * two layers: getLocalResource and getLocalResources pass $0 to JBoss5ResourceUtil, which runs the
 * matching getJBoss5Local method under the policy's AccessControlContext. That method asks the
 * policy and wraps each URL as a Resource. getClassResource turns the name into a path and reuses
 * getLocalResource.
 */
package org.zeroturnaround.javarebel.integration.base.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseClassLoaderBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.base.jboss5");
    cp.importPackage("org.jboss.classloader.plugins");

    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    // This interface lets the injected code cast $0 to JBoss5ResourceSource and pass it to
    // JBoss5ResourceUtil.
    ctClass.addInterface(cp.get(JBoss5ResourceSource.class.getName()));
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Every constructor registers the instance at its end, with no class excluded.
      constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    try {
      // Unregistration is placed before the shutdown body runs; a class without
      // shutdownClassLoader is left unchanged.
      ctClass.getDeclaredMethod("shutdownClassLoader").insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");
    } catch(NotFoundException e) {
      // OK, method not present
    }

    // Returns null when the policy finds no URL for the path.
    ctClass.addMethod(CtNewMethod.make("public Resource getJBoss5LocalResource(String resourcePath) {" +
            "  URL url = policy.getResource(resourcePath);" +
            "  if (url == null) return null;" +
            "  return ResourceUtil.asResource(url);" +
            "}", ctClass));
    // The policy fills a HashSet, so duplicate URLs collapse and order is not kept. An empty set
    // returns null rather than an empty array.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getJBoss5LocalResources(String resourcePath) {" +
            "  HashSet urlSet = new HashSet();" +
            "  policy.getResources(resourcePath, urlSet);" +
            "  if (urlSet.size() == 0) return null;" +
            "  URL[] urls = (URL[]) urlSet.toArray(new URL[urlSet.size()]);" +
            "  Resource[] result = new Resource[urls.length];" +
            "  for (int i = 0; i < urls.length; i++) {" +
            "    result[i] = ResourceUtil.asResource(urls[i]);" +
            "  }" +
            "  return result;" +
            "}", ctClass));
    // The lookup runs under the policy's AccessControlContext instead of the caller's stack.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
            "  return JBoss5ResourceUtil.getLocalResource((JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());" +
            "}", ctClass));
    // Class lookups reuse getLocalResource, so they go through the same privileged path.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
            "  String resourcePath = ClassLoaderUtils.classNameToPath(className);" +
            "  return getLocalResource(resourcePath);" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
            "  return JBoss5ResourceUtil.getLocalResources((JBoss5ResourceSource) $0, resourcePath, $0.policy.getAccessControlContext());" +
            "}", ctClass));
  }

}
