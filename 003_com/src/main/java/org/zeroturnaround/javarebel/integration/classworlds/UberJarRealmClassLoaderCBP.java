/*
 * Variant of the realm loader processing for uber-jar resources. It adds ClassResourceSource with
 * only getLocalResources and hooks the lookup methods so that reloaded classes and replaced
 * resources come from the integration. Unlike RealmClassLoaderCBP, it does not touch constructors,
 * so nothing here registers the loader. findResourcesDirect is optional: its presence decides both
 * the source of getLocalResources and whether it gets a replacement check.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This is a RealmClassLoaderCBP with modifications for Maven Uberjar Resources
 *
 */
public class UberJarRealmClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // we expose the RealmClassLoader as an actual ClassResourceSource
    implementClassResourceSource(cp, ctClass);

    // Prefix to loadClassDirect, run while holding the loader's monitor. Example: for "a.B", an
    // already loaded class is returned first, and failing that any reloadable class from the
    // integration. Only when both are null does the original body run.
    ctClass.getDeclaredMethod("loadClassDirect").insertBefore(
        "{" +
        "  synchronized ($0) {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  }" +
        "}"
    );

    // The integration answers only when it reports the resource replaced for this loader.
    // Otherwise the original findResource runs.
    ctClass.getDeclaredMethod("findResource").insertBefore(
        "{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1))" +
        "    return integration.findResource($0, $1);" +
        "}"
    );

    if (hasFindResourcesDirect(ctClass)) {
      ctClass.getDeclaredMethod("findResourcesDirect").insertBefore(
                 "{" +
                 "  Integration integration = IntegrationFactory.getInstance();" +
                 "  if (integration.isResourceReplaced($0, $1))" +
                 "    return integration.findResources($0, $1);" +
                 "}"
       );
    }
  }

  static Class classResourceSourceClass;

  private void implementClassResourceSource(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));
    // getLocalResources returns null for a null or empty enumeration. When it calls
    // findResourcesDirect, it also passes through the replacement check that process adds
    // afterwards.
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
        "  Enumeration en = " + findResources(ctClass) + ";" +
        "  if (en == null || !en.hasMoreElements()) {" +
        "    return null;" +
        "  }" +
        "  return ResourceUtil.asResources(en);" +
        "}", ctClass));
  }

  private String findResources(CtClass ctClass) {
    // The fallback calls the class's own findResources, not super.findResources as
    // RealmClassLoaderCBP does.
    return hasFindResourcesDirect(ctClass) ? "findResourcesDirect(resourcePath)" : "findResources(resourcePath)";
  }
  
  /**
   * Presence check shared by findResources and process. A NotFoundException means the method is
   * absent.
   */
  private boolean hasFindResourcesDirect(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("findResourcesDirect");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      // Wraps ClassNotFoundException in an unchecked error that keeps the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
