/*
 * Instruments the Mobilefirst ParentLastClassLoader so that JRebel's integration can register it
 * and answer class and resource lookups before the loader's own search. Every declared constructor
 * that calls super registers the loader. internalFindClass, internalFindResource and findResources
 * first ask the integration. Three added methods implement ClassResourceSource on top of
 * findResource and findResources.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments Mobilefirst ParentLastClassLoader.
 */
public class MobilefirstParentLastClassLoader extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("com.worklight.adapters.rest");

    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));

    // registering classloader on construction
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // Constructors that delegate to this(...) are skipped, so each loader is registered once.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
    }

    // adding finding class override method
    CtMethod m = ctClass.getDeclaredMethod("internalFindClass", pool.get(new String[] {String.class.getName()}));
    // Already loaded classes come first, then reloadable ones. When both give null, the original
    // lookup runs.
    m.insertBefore("{" +
        "  Class result = findLoadedClass($1);" +
        "  if (result != null)" +
        "    return result;" +
        "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result != null)" +
        "    return result;" +
        "}");

    // replaced resources are returned wrapped in the loader's own resource type
    m = ctClass.getDeclaredMethod("internalFindResource", pool.get(new String[] {String.class.getName()}));
    // A replaced name never reaches the original search. A null URL yields null; otherwise the URL
    // is wrapped in the loader's ParentLastClassLoader$ResourceDEF type, the same type the method
    // returns for its own results.
    m.insertBefore("{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1)) {" +
        "    URL u = integration.findResource($0, $1);" +
        "    if (u == null)" +
        "      return null;" +
        "    return new ParentLastClassLoader$ResourceDEF(this, u);" +
        "  }" +
        "}");

    // part of the ClassResourceSource implementation
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(findResource(name));" +
        "}", ctClass));

    // Maps a class name to its file path, e.g. com.foo.Bar to com/foo/Bar.class, and reuses
    // getLocalResource.
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
        "}", ctClass));

    m = ctClass.getDeclaredMethod("findResources", pool.get(new String[] {String.class.getName()}));
    // For replaced names, returns the integration's enumeration as is.
    m.insertBefore("{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1))" +
        "    return integration.findResources($0, $1);" +
        "}");

    // part of the ClassResourceSource implementation
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(findResources(name));" +
        "}", ctClass));
  }
}
