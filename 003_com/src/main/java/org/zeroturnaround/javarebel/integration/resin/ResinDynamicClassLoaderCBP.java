/*
 * Rewrites a Resin class loader so that JavaRebel takes part in class and resource lookup. After
 * init, the loader registers itself with the integration, except for system loaders, and adding a
 * URL reinitializes it. Class lookup first returns an already loaded class, then asks the
 * integration for a reloadable one, and only then runs the original search. Resource lookups check
 * whether the integration replaces a name, then try import resources and the loader's Loader list,
 * with parent-first or parent-last order decided by isNormalJdkOrder. The helpers
 * __getLocalResource and __getLocalResourceAsStream are added before getResource,
 * getResourceAsStream and getParentResource are rewritten to call them.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * To force ClassLoader to use all calls through JavaRebel classloader.
 */
public class ResinDynamicClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz) throws Exception {
    // The imports let the injected source strings use short names such as URL, ArrayList, Loader,
    // SystemClassLoader and IntegrationFactory. Without them those snippets would not resolve when
    // compiled.
    classPool.importPackage("java.io");
    classPool.importPackage("java.net");
    classPool.importPackage("java.util");
    classPool.importPackage("com.caucho.loader");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    {
      CtMethod m = clazz.getDeclaredMethod("init");
      // The hook runs after init, so registration sees a set-up loader. $0 is the loader itself,
      // passed both directly and wrapped in a FindResourceClassResourceSource.
      m.insertAfter(
          "{"
        + "  if (!(this instanceof SystemClassLoader)) {"
        + "    IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));"
        + "  }"
        + "}"
      );
    }

    {
      CtMethod m = null;
      try {
        // Only the (int, URL) overload is patched. If the class lacks it, NotFoundException is
        // caught and the loader is left without this hook.
        m = clazz.getDeclaredMethod("addURL", classPool.get(new String[]{ "int", "java.net.URL" }));
        m.insertAfter(
            "{ "
          + "  IntegrationFactory.getInstance().reinitializeClassLoader($0);"
          + "}"
        );
      } catch (NotFoundException e) {
        // method not exist, ignore
      }
    }

    processClassLoading(clazz);
    processResources(classPool, clazz);
  }

  private void processClassLoading(CtClass clazz) throws CannotCompileException, NotFoundException {
    // findClassImpl is patched when declared, otherwise findClass. If neither exists,
    // getDeclaredMethod throws and the whole process call fails.
    String methodName = "findClass";
    try {
      clazz.getDeclaredMethod("findClassImpl");
      methodName = "findClassImpl";
    } catch (NotFoundException e) {
      // ignore
    }

    CtMethod m = clazz.getDeclaredMethod(methodName);
    // This runs before the original body while holding the loader's lock, with $1 as the class
    // name. An already defined class is returned first, then a reloadable class from the
    // integration. The original lookup continues only when both are null.
    m.insertBefore(
        "{ synchronized ($0) {"
      + "    Class result ="
      + "      findLoadedClass($1);"
      + "    if (result != null)"
      + "      return result;"
      + "    result = "
      + "      IntegrationFactory.getInstance().findReloadableClass($0, $1);"
      + "    if (result != null)"
      + "      return result;"
      + "}}"
    );

  }

  private void processResources(ClassPool classPool, CtClass clazz) throws CannotCompileException, NotFoundException {
    {
      // The injected __getLocalResource calls getImportResource, so a stub returning null is added
      // when the class lacks one. This lets the snippet compile and fall straight through to the
      // Loader list.
      boolean hasImportResources = false;
      try {
        clazz.getDeclaredMethod("getImportResource");
        hasImportResources = true;
      } catch (NotFoundException e) {
        // ignore
      }
      if (!hasImportResources) {
        clazz.addMethod(CtNewMethod.make(
            "protected URL getImportResource(String name) {"
          + "  return null;"
          + "}", clazz));
      }
    }

    // The local lookup order is: a replaced resource from the integration, then the import
    // resource, then each Loader from getLoaders() in list order. A null list or no match yields
    // null.
    clazz.addMethod(CtNewMethod.make(
        "private URL __getLocalResource(String name) {"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced($0, name))"
        + "    return integration.findResource($0, name);"
        + "  URL url = getImportResource(name);"
        + "  if (url != null)"
        + "    return url;"
        + "  ArrayList loaders = getLoaders();"
        + "  for (int i = 0; loaders != null && i < loaders.size(); i++) {"
        + "    Loader loader = (Loader) loaders.get(i);"
        + "    url = loader.getResource(name);"
        + "    if (url != null)"
        + "      return url;"
        + "  }"
        + "  return null;"
        + "}", clazz));

    // This follows the same order as __getLocalResource but without the import step. A replaced
    // resource that cannot be found or opened returns null instead of falling back to the loaders.
    clazz.addMethod(CtNewMethod.make(
        "private InputStream __getLocalResourceAsStream(String name) {"
        + "  Integration integration = IntegrationFactory.getInstance();"
        + "  if (integration.isResourceReplaced($0, name)) {"
        + "    URL url = integration.findResource($0, name);"
        + "    if (url == null)"
        + "      return null;"
        + "    try {"
        + "      return url.openStream();"
        + "    } catch (IOException e) {"
        + "      return null;"
        + "    }"
        + "  }"
        + "  ArrayList loaders = getLoaders();"
        + "  for (int i = 0; loaders != null && i < loaders.size(); i++) {"
        + "    Loader loader = (Loader) loaders.get(i);"
        + "    InputStream is = loader.getResourceAsStream(name);"
        + "    if (is != null)"
        + "      return is;"
        + "  }"
        + "  return null;"
        + "}", clazz));

    try {
      CtMethod m = clazz.getDeclaredMethod("getResource");
      // The whole body is replaced. Leading and trailing slashes are stripped, so "/META-INF/x/"
      // becomes "META-INF/x". When isNormalJdkOrder is true the parent is asked first; otherwise
      // it is asked only after the local lookup misses.
      m.setBody(
          "{"
        + "  if ($1.startsWith(\"/\"))"
        + "    $1 = $1.substring(1);"
        + "  if ($1.endsWith(\"/\"))"
        + "    $1 = $1.substring(0, $1.length() - 1);"
        + "  boolean isNormalJdkOrder = isNormalJdkOrder($1);"
        + "  URL url;"
        + "  if (isNormalJdkOrder) {"
        + "    url = getParentResource($1);"
        + "    if (url != null)"
        + "      return url;"
        + "  }"
        + "  url = __getLocalResource($1);"
        + "  if (url != null)"
        + "    return url;"
        + "  if (! isNormalJdkOrder) {"
        + "    url = getParentResource($1);"
        + "    if (url != null)"
        + "      return url;"
        + "  }"
        + "  return null;"
        + "}");
    } catch (NotFoundException e) {
      // method not exist, ignore
    }

    {
      try {
        CtMethod m = clazz.getDeclaredMethod("getResourceAsStream");
        // This mirrors the rewritten getResource but returns streams, so both lookups honour the
        // same parent/local order and the same replaced resources.
        m.setBody(
            "{"
          + "  if ($1.startsWith(\"/\"))"
          + "    $1 = $1.substring(1);"
          + "  if ($1.endsWith(\"/\"))"
          + "    $1 = $1.substring(0, $1.length() - 1);"
          + "  boolean isNormalJdkOrder = isNormalJdkOrder($1);"
          + "  InputStream is;"
          + "  if (isNormalJdkOrder) {"
          + "    is = getParentResourceAsStream($1);"
          + "    if (is != null)"
          + "      return is;"
          + "  }"
          + "  is = __getLocalResourceAsStream($1);"
          + "  if (is != null)"
          + "    return is;"
          + "  if (! isNormalJdkOrder) {"
          + "    is = getParentResourceAsStream($1);"
          + "    if (is != null)"
          + "      return is;"
          + "  }"
          + "  return null;"
          + "}");
      } catch (NotFoundException e) {
        // method not exist, ignore
      }
    }

    try {
      CtMethod m = clazz.getDeclaredMethod("findResources", classPool.get(new String[]{ String.class.getName() }));
      // Only a leading slash is stripped here. A replaced name returns the integration's result at
      // once; otherwise the original body runs with the unmodified argument.
      m.insertBefore(
          "{ "
          + "  String name = $1;"
          + "  if (name.startsWith(\"/\"))"
          + "    name = name.substring(1);"
          + "  Integration integration = IntegrationFactory.getInstance();"
          + "  if (integration.isResourceReplaced($0, name))"
          + "    return integration.findResources($0, name);"
          + "}");
    } catch (NotFoundException e) {
      // method not exist, ignore
    }

    {
      CtMethod m = clazz.getDeclaredMethod("getParentResource");
      // Every getResource call inside getParentResource becomes a __getLocalResource call whose
      // result is stored as the call's value ($_). It therefore no longer passes through the
      // rewritten getResource with its own parent lookup.
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getResource".equals(m.getMethodName())) {
            m.replace("{ $_ = __getLocalResource($1); }");
          }
        }
      }
      );
    }
  }

}
