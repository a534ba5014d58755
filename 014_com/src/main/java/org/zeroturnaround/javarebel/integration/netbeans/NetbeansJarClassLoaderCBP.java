/*
 * Patches a NetBeans JarClassLoader so every instance registers itself with the integration on
 * construction and unregisters in destroy. It also lets the integration answer first for
 * reloadable classes and replaced resources, and adds a process method so the loader acts as a
 * bytecode processor for its own classes. The importPackage calls must come first, because the
 * injected source snippets use short class names. Whether the class declares findResources(String)
 * decides two things: how the loader is registered as a resource source, and whether the
 * getLocalResource family is generated. The Class lookups are cached in static fields filled on
 * first use.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class NetbeansJarClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Attach
    ct.addInterface(cp.get(classResourceSourceClass().getName()));
    ct.addInterface(cp.get(classBytecodeProcessorClass().getName()));

    // With findResources present, the loader is wrapped in FindResourceClassResourceSource.
    // Without it, the loader itself is cast to ClassResourceSource and the methods added at the
    // end supply that role.
    boolean findResources = true;
    try {
      ct.getDeclaredMethod("findResources", new CtClass[] {cp.get(stringClass().getName())});
    } catch (NotFoundException e) {
      findResources = false;
    }

    CtConstructor[] ctors = ct.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      final CtConstructor c = ctors[i];

      if (findResources) {
        c.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
      } else {
        c.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
      // Every constructor ends by registering the loader, its bytecode processor and its modular
      // role, and by adding the com.talnolio.javarebel packages to the covered ones.
      c.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor(" + weakUtilClass().getName() + ".weakCBP($0), true);" +
                    "IntegrationFactory.getInstance().registerModularClassLoader($0);" +
                    "addCoveredPackages(Arrays.asList(new String[]{\"com.talnolio.javarebel\", \"com.talnolio.javarebel.gen\"}));");
    }

    // getDeclaredMethod throws NotFoundException when destroy is absent, which aborts the whole
    // process call. Unregistering is inserted before the original body, so it runs before the
    // loader tears itself down.
    CtMethod ctDestroy = ct.getDeclaredMethod("destroy");
    ctDestroy.insertBefore("{  IntegrationFactory.getInstance().unregisterClassLoader($0);}");

    // Body of the added process method, depending on which PatchByteCode variant is available
    String processBody;
    // Three outcomes are possible. With patch(byte[], String), the bytecode and class name are
    // delegated. With only patch(byte[]) plus a patchingBytecode field, patching depends on a
    // marker resource. Otherwise the bytecode is returned unchanged, which also covers
    // PatchByteCode being absent.
    try {
      final CtClass patchByteCode = cp.get("org.netbeans.PatchByteCode");
      try {
        patchByteCode.getMethod("patch", "([BLjava/lang/String;)[B");
        processBody = "return org.netbeans.PatchByteCode.patch($3, $2);";
      } catch (NotFoundException nfe) {
        try {
          patchByteCode.getMethod("patch", "([B)[B");
          ct.getDeclaredField("patchingBytecode");
          // The Boolean field starts null and is filled on the first call, so the marker resource
          // is looked up once per loader. Later calls reuse the cached TRUE or FALSE.
          processBody = "if (patchingBytecode == null) {" +
                        "   patchingBytecode = Boolean.valueOf(findResource(\"META-INF/.bytecodePatched\") != null);" +
                        " }" +
                        " if (Boolean.TRUE.equals(patchingBytecode)) {" +
                        "   return org.netbeans.PatchByteCode.patch($3);" +
                        "}" +
                        " return bytecode;";
        } catch (NotFoundException nfe2) {
          processBody = "return $3;";
        }
      }
    } catch (NotFoundException nfe) {
      processBody = "return $3;";
    }
    // The guard returns bytecode untouched when cl is a different loader than this one. As a
    // result, only classes defined by this loader reach the PatchByteCode branch. $2 is the class
    // name and $3 the bytecode.
    ct.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { if ($0 != cl) {  return bytecode;}" +
        processBody + "}", ct));

    // The prefix asks the integration for a reloadable version of the class named by the second
    // argument. A null result or ClassNotFoundException falls through to the original loading
    // logic.
    CtMethod ctLoadClass = ct.getMethod("doLoadClass", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Class;");
    ctLoadClass.insertBefore("{" +
            "try {" +
            "\tClass c = IntegrationFactory.getInstance().findReloadableClass($0, $2);" +
            "\tif (c != null) return c;" +
            "} catch (ClassNotFoundException e) {}" +
            "}");

    CtClass stringClass = cp.get(stringClass().getName());

    // A resource the integration reports as replaced is served by the integration, and all other
    // names go through the original lookup.
    CtMethod findResource = ct.getDeclaredMethod("findResource", new CtClass[] {stringClass});
    findResource.insertBefore("{  Integration integration = IntegrationFactory.getInstance();" +
                              "  if (integration.isResourceReplaced($0, $1))" +
                              "    return integration.findResource($0, $1);" +
                              "}");

    // The same replaced-resource check guards whichever multi-resource method exists, so both
    // loader variants honour replacements.
    CtMethod findResourcesMethod =
        ct.getDeclaredMethod(findResources ? "findResources" : "simpleFindResources", new CtClass[] {stringClass});
    findResourcesMethod.insertBefore("{  Integration integration = IntegrationFactory.getInstance();" +
                               "  if (integration.isResourceReplaced($0, $1))" +
                               "    return integration.findResources($0, $1);" +
                               "}");

    if (!findResources) {
      // getLocalResource returns null when findResource finds nothing; otherwise it adapts the URL
      // through ResourceUtil.asResource.
      CtMethod getLocalResource = CtNewMethod.make("public Resource getLocalResource(String resourcePath) {" +
          "URL url = findResource(resourcePath);" +
          "if (url == null) return null;" +
          "return ResourceUtil.asResource(url);" +
          "}", ct);
      ct.addMethod(getLocalResource);

      // A null or empty enumeration yields null rather than an empty array. Otherwise each URL
      // becomes one Resource, in the same order.
      CtMethod getLocalResources = CtNewMethod.make("public Resource[] getLocalResources(String resourcePath) {" +
          "Enumeration en = simpleFindResources(resourcePath);" +
          "if (en == null || !en.hasMoreElements()) return null;" +
          "URL[] urls = ResourceUtil.toURLs(en);" +
          "Resource[] result = new Resource[urls.length];" +
          "for (int i = 0; i < urls.length; i++) {" +
          "  result[i] = ResourceUtil.asResource(urls[i]);" +
          "}" +
          "return result;" +
          "}", ct);
      ct.addMethod(getLocalResources);

      // The class name becomes a path, for example "a.b.C" becomes "a/b/C.class", which is then
      // resolved through getLocalResource.
      CtMethod getClassResource = CtNewMethod.make("public Resource getClassResource(String className) {" +
          "return getLocalResource(className.replace('.', '/') + \".class\");" +
          "}", ct);
      ct.addMethod(getClassResource);
    }
  }

  /**
   * Each field caches a Class and stays null until its accessor below runs once.
   */
  static Class classResourceSourceClass;
  static Class classBytecodeProcessorClass;
  static Class stringClass;
  static Class weakUtilClass;

  // Class lookups
  static Class classResourceSourceClass() {
    return classResourceSourceClass != null ? classResourceSourceClass : (classResourceSourceClass = NetbeansJarClassLoaderCBP.classForName("org.zeroturnaround.javarebel.ClassResourceSource"));
  }
  static Class classBytecodeProcessorClass() {
    return classBytecodeProcessorClass != null ? classBytecodeProcessorClass : (classBytecodeProcessorClass = NetbeansJarClassLoaderCBP.classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor"));
  }
  static Class stringClass() {
    return stringClass != null ? stringClass : (stringClass = NetbeansJarClassLoaderCBP.classForName("java.lang.String"));
  }
  static Class weakUtilClass() {
    return weakUtilClass != null ? weakUtilClass : (weakUtilClass = NetbeansJarClassLoaderCBP.classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil"));
  }
  /**
   * ClassNotFoundException is turned into an unchecked NoClassDefFoundError carrying the original
   * cause, so the accessors need no throws clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }
}
