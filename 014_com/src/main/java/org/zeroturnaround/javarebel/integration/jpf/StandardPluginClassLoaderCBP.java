/*
 * Patches a plugin class loader so it takes part in class reloading. Constructors register the
 * loader, and dispose unregisters it. Three added methods expose class and local resources as
 * Resource objects. collectFilters is edited so each URL put into its filter map also adds, under
 * the same filter, the directories that RebelXmlIntegrationFactory reports for that URL.
 * isResourceVisible's warn calls depend on the missing-method setting, and getClassBaseUrl hides
 * jrbytecode URLs.
 */
package org.zeroturnaround.javarebel.integration.jpf;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardPluginClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassResourceSource"));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        // The code is inserted after the body, so the loader is fully built before it is
        // registered. Patching only super-calling constructors keeps chained constructors from
        // registering twice.
        constructors[i].insertAfter(
          "{" +
            "  IntegrationFactory.getInstance().registerClassLoader(this, this);" +
            "  IntegrationFactory.getInstance().registerModularClassLoader(this);" +
            "}"
        );
      }
    }

    // Placed before the original body, so the loader is unregistered before its own cleanup runs.
    ctClass.getDeclaredMethod("dispose").insertBefore(
      "{" +
        "  IntegrationFactory.getInstance().unregisterClassLoader(this);" +
        "}"
    );

    // Turns a dotted class name into a resource path: "a.b.C" becomes "a/b/C.class". This calls
    // the class's own findResource, while the two local methods call the superclass versions.
    ctClass.addMethod(
      CtNewMethod.make(

        "public Resource getClassResource(String className) {" +
        "  return ResourceUtil.asResource(findResource(className.replace('.', '/') + \".class\"));" +
        "}",
        ctClass
      )
    );

    ctClass.addMethod(
      CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(super.findResource(name));" +
        "}",
        ctClass
      )
    );

    ctClass.addMethod(
      CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(super.findResources(name));" +
        "}",
        ctClass
      )
    );

    // Returns without changing the map when the string is not a valid URL or no sources are found.
    // Each source directory is stored as its external URL string and mapped to the same filter
    // object.
    ctClass.addMethod(
      CtNewMethod.make(
        "private static void __addRebelSources(Map map, String urlString, Object resourceFilter) {" +
        "  URL u = null;" +
        "  try {" +
        "    u = new URL(urlString);" +
        "  } catch (Exception e) {" +
        "  }" +
        "  if (u == null)" +
        "    return;" +
        "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);" +
        "  if (sources == null)" +
        "    return;" +
        "  for (int i = 0; i < sources.length; i++) {" +
        "    RebelSource rs = sources[i];" +
        "    String s = rs.getDir().toURI().toURL().toExternalForm();" +
        "    map.put(s, resourceFilter);" +
        "  }" +
        "}",
        ctClass
      )
    );

    // Each call named put inside collectFilters keeps its result in $_. The same map ($0), the key
    // cast to String and the filter are then passed on, so every put there must have a String URL
    // as its first argument.
    ctClass.getDeclaredMethod("collectFilters").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("put".equals(m.getMethodName())) {
          m.replace(
            "{" +
            "  $_ = $proceed($$);" +
            "  __addRebelSources($0, (String)$1, $2);" +
            "}");
        }
      }
    });

    // The warn call still runs only when filtering of missing methods is switched off.
    ctClass.getDeclaredMethod("isResourceVisible").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("warn".equals(m.getMethodName())) {
          m.replace(
            "if (!IntegrationFactory.getInstance().isFilteringMissingMethods()) {" +
            "  $proceed($$);" +
            "}");
        }
      }
    });

    // A base URL with the jrbytecode protocol becomes null. Any other result, including null, is
    // returned unchanged.
    ctClass.getDeclaredMethod("getClassBaseUrl").insertAfter(
			"{" +
			"  if ($_ != null && \"jrbytecode\".equals($_.getProtocol()))" +
			"    $_= null;" +
			"}");
  }

 private static final String JRBYTECODE_PROTOCOL = "jrbytecode";
}
