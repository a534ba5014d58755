/*
 * Patches a class loader so JRebel can serve its classes and resources. loadClass first asks
 * JRebel for a reloadable class, and defineClass calls inside loadClass record where each class's
 * bytes came from. getResource and addResources return JRebel's results when a name is marked
 * replaced. Every hook passes getDelegatingLoader() rather than this, so the processed class must
 * provide that method.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Hooks class loading, class definition and resource lookup of the class loader into JRebel.
 */
public class ClassLoaderHookProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * A non-null findReloadableClass result is returned before the loader's own lookup; null falls
   * through to the normal path.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // In the defineClass replacement, $1 is the class name and $2 supplies the code source, so for
    // a.b.C the recorded resource is a/b/C.class; the original defineClass still runs through
    // $proceed. In addResources, $3 is the collection being filled, and the early return skips the
    // normal search once JRebel's entries are added.
    CBPs.process(cp, ctClass)
        .importPackage("java.util")
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.integration.util")
        .importPackage("com.oracle.classloader")

        .insertBefore("loadClass", "{" +
                      "  Class result = IntegrationFactory.getInstance().findReloadableClass(getDelegatingLoader(), $1);" +
                      "  if (result != null)" +
                      "    return result;" +
                      "}")
        .instrument("loadClass", CBPs.replaceMethodCall("defineClass", "" +
                                                                       "IntegrationFactory.getInstance().recordClassResource(getDelegatingLoader(), $1, $2.getCodeSource().getResource($1.replace('.', '/') + \".class\"));" +
                                                                       "$_ = $proceed($$);"))

        .insertBefore("getResource", "{" +
                                     "  Integration integration = IntegrationFactory.getInstance();" +
                                     "  if (integration.isResourceReplaced(getDelegatingLoader(), $1)) {" +
                                     "    return integration.findResource(getDelegatingLoader(), $1);" +
                                     "  }" +
                                     "}")

        .insertBefore("addResources", "{" +
                                      "  Integration integration = IntegrationFactory.getInstance();" +
                                      "  if (integration.isResourceReplaced(getDelegatingLoader(), $1)) {" +
                                      "    Enumeration resources = integration.findResources(getDelegatingLoader(), $1);" +
                                      "    while (resources.hasMoreElements()) {" +
                                      "      $3.add(resources.nextElement());" +
                                      "    }" +
                                      "    return;" +
                                      "  }" +
                                      "}");
  }
}
