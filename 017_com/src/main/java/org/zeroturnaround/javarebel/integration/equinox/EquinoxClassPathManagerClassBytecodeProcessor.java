/*
 * Rewrites the Equinox classpath manager class with Javassist so that class and resource lookups
 * ask the reloading integration first. process adds imports and then calls
 * processClassResourceSource, which makes the class implement ClassResourceSource and adds
 * resource getters. process then prepends hooks to findLocalClassImpl, findLocalResource and
 * findLocalResources. Each injected call reads the manager's classloader field and casts it to
 * ClassLoader. findResourceImpl is copied to __findResourceImpl before its body is replaced, so
 * the new body can fall back to the original logic.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxClassPathManagerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader c, CtClass ct) throws Exception {
    // These imports let the injected source and the methods generated below resolve short names
    // such as Resource, ResourceUtils and ResourceUtil.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");

    processClassResourceSource(pool, ct);

    CtMethod findLocalClass = ct.getMethod(
        "findLocalClassImpl",
        "(Ljava/lang/String;[Lorg/eclipse/osgi/baseadaptor/hooks/ClassLoadingStatsHook;)Ljava/lang/Class;");
    // The hook runs before the original body while holding the classloader's lock. A class already
    // loaded by that loader is returned first, then a reloadable class from the integration. The
    // original lookup runs only when both are null.
    findLocalClass.insertBefore(""
        + "{"
        + "  synchronized (classloader) {"
        + "    Class result ="
        + "      classloader.publicFindLoaded($1);"
        + "    if (result != null)"
        + "      return result;"
        + "    result = "
        + "       org.zeroturnaround.javarebel.IntegrationFactory.getInstance()"
        + "        .findReloadableClass((ClassLoader) classloader, $1);"
        + "    if (result != null)"
        + "      return result;"
        + "  }"
        + "}");

    CtMethod findLocalResource = ct.getDeclaredMethod(
        "findLocalResource",
        pool.get(new String[] {
            classForName("java.lang.String").getName() }));
    // When the integration reports the name as replaced, its resource is returned and the bundle's
    // own lookup is skipped. The findLocalResources hook below does the same for the plural case.
    findLocalResource.insertBefore(""
        + "{"
        + "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))"
        + "    return integration.findResource((ClassLoader) classloader, $1);"
        + "}");

    CtMethod findLocalResources = ct.getDeclaredMethod(
        "findLocalResources",
        pool.get(new String[] {
            classForName("java.lang.String").getName() }));
    findLocalResources.insertBefore(""
        + "{"
        + "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))"
        + "    return integration.findResources((ClassLoader) classloader, $1);"
        + "}");
  }

  private void processClassResourceSource(ClassPool pool, CtClass ct) throws NotFoundException,
      CannotCompileException {

    ct.addInterface(pool.get(classForName("org.zeroturnaround.javarebel.ClassResourceSource").getName()));
    // The flag becomes true only when a findLocalEntry taking a String and an int exists. If
    // lookup throws NotFoundException, the flag stays false and the single-argument call is used
    // below.
    boolean eclipse34 = false;
    try {
      ct.getDeclaredMethod(
          "findLocalEntry",
          pool.get(new String[] {
              classForName("java.lang.String").getName(), CtClass.intType.getName() }));
      eclipse34 = true;
    } catch (NotFoundException e) {
    }

    CtMethod findResourceImplMethod = ct.getDeclaredMethod(
        "findResourceImpl",
        pool.get(new String[] {
            classForName("java.lang.String").getName(),
            "org.eclipse.osgi.baseadaptor.bundlefile.BundleFile",
            CtClass.intType.getName() }));

    // The copy keeps the original body under a new name, so the rewritten findResourceImpl can
    // delegate to it with the same arguments through $$.
    CtMethod findResourceImplMethodCopy = CtNewMethod.copy(findResourceImplMethod, "__findResourceImpl", ct, null);
    ct.addMethod(findResourceImplMethodCopy);

    // Without the two-argument findLocalEntry, the fast path runs only when the third argument is
    // below 1 (for example 0, but not 2). With it, the fast path always runs and passes that
    // argument on. A local file URL is returned directly; a null entry, a non-file URL or an
    // exception falls through to __findResourceImpl.
    findResourceImplMethod.setBody("{"
        + (eclipse34 ? "" : "if  ($3 < 1) ")

        + "  {"
        + "    org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry be = findLocalEntry($1"
        + (eclipse34 ? ", $3" : "")
        + ");"
        + "    if (be != null) {"
        + "      try {"
        + "        java.net.URL u = be.getLocalURL();"
        + "        if (u != null && ResourceUtils.isFileURL(u))"
        + "          return u;"
        + "      } catch (Exception e) {}"
        + "    }"
        + "  }"
        + "  return __findResourceImpl($$);"
        + "}");

    // The added getters wrap the results of findLocalResource and findLocalResources through
    // ResourceUtil, so they also pass through the replacement hooks that process inserts.
    CtMethod getLocalResourceMethod = CtNewMethod
        .make("public Resource getLocalResource(String name) {"
            + "  return ResourceUtil.asResource(findLocalResource(name));"
            + "}", ct);
    ct.addMethod(getLocalResourceMethod);

    CtMethod getLocalResourcesMethod = CtNewMethod
        .make("public Resource[] getLocalResources(String name) {"
            + "  return ResourceUtil.asResources(findLocalResources(name));"
            + "}", ct);
    ct.addMethod(getLocalResourcesMethod);

    // A class name such as a.b.C maps to the resource path a/b/C.class and is looked up locally.
    CtMethod getClassResource = CtNewMethod
        .make("public Resource getClassResource(String className) {"
            + "  return getLocalResource(className.replace('.', '/') + \".class\");"
            + "}", ct);
    ct.addMethod(getClassResource);
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException as its
   * cause, so callers need not handle a checked exception.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
