/*
 * Patches Resin's DynamicClassLoader so that the integration takes part in its class and resource
 * lookups. After init, the loader registers itself, and if addURL(int, URL) exists it is
 * reinitialized after each call. Class finding checks reloadable classes before Resin's own
 * search. Lookups for resources the integration reports as replaced are redirected to the
 * integration. The loader also gains ClassResourceSource methods, has its dependency-check
 * interval and parent lookups disabled, and records each loaded class's classpath URL. Some steps
 * are optional; the ones that look up init, findClass, getResource, getResourceAsStream,
 * getDependencyCheckInterval or getParentResource without a catch fail the whole process when the
 * method is missing.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.util.Vector;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResinDynamicClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {

    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("java.util");
    pool.importPackage("com.caucho.loader");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resin");

    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));

    CtMethod m = ctClass.getDeclaredMethod("init");

    // insertAfter code runs at each normal return of init, so the registration happens only after
    // init completes. The loader itself is passed as both arguments.
    m.insertAfter("{ " +
            "   IntegrationFactory.getInstance().registerClassLoader($0, $0);" +
            "}");

    try {
      // This hook is optional: when no addURL(int, URL) exists, the NotFoundException is swallowed
      // and addURL stays unpatched.
      ctClass.getDeclaredMethod("addURL", pool.get(new String[]{"int", "java.net.URL"})).insertAfter("{ " +
              "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
              "}");
    }
    catch (NotFoundException ex) {
    }


    // processResources runs before implementClassResourceSource, so the getLocalResources added
    // there calls the findResources that may already carry the replaced-resource check.
    processClassLoading(ctClass);
    processResources(pool, ctClass);

    implementClassResourceSource(ctClass);
    disableCaches(ctClass);
    addResourseRecording(pool, ctClass);

  }

  private void processClassLoading(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String findMethodName = "findClass";

    // findClassImpl is patched when the class declares it; otherwise findClass is patched.
    try {
      ctClass.getDeclaredMethod("findClassImpl");
      findMethodName = "findClassImpl";
    }
    catch (NotFoundException ex) {
    }

    // Names starting with "java.lang" skip this check; for example "java.lang.String" goes
    // straight to the original body. Under the loader's lock, findLoadedClass returns a class this
    // loader already defined before the integration is asked. A null from both lookups falls
    // through to Resin's own lookup.
    ctClass.getDeclaredMethod(findMethodName).insertBefore("{" +
      "  if (!$1.startsWith(\"java.lang\")) {" +
      "    synchronized ($0) {" +
      "      Class result = findLoadedClass($1);" +
      "      if (result != null) return result;" +
      "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "      if (result != null) return result;" +
      "    }" +
      "  }" +
      "}");

  }

  private void processResources(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Inside getResource, the getResources call is replaced. A leading "/" is stripped ("/a/b.xml"
    // becomes "a/b.xml"), and for a replaced resource the URLs from the integration are
    // returned.
    ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("getResources".equals(call.getMethodName())) {
          String replace = "$_ = null; " +
            "String name = $1; " +
            "if (name.startsWith(\"/\")) name = name.substring(1); " +
            "Integration integration = IntegrationFactory.getInstance();" +
            "if (integration.isResourceReplaced($0, name)) { " +
            "  Vector list = new Vector();" +
            "  list.addAll(Arrays.asList(ResourceUtil.toURLs(integration.findResources($0, name))));" +
            "  $_ = list.elements();" +
            "}" +
            "else { " +
            "  $_ = $proceed($$); " +
            "}";
          call.replace(replace);
        }
      }
    });

    // Only calls to a method named getResourceAsStream inside getResourceAsStream are replaced. A
    // replaced resource yields the stream ResourceUtil.toInputStream builds from the integration's
    // resources.
    ctClass.getDeclaredMethod("getResourceAsStream").instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("getResourceAsStream".equals(call.getMethodName())) {
          String replace = "$_ = null; " +
            "String name = $1; " +
            "if (name.startsWith(\"/\")) name = name.substring(1); " +
            "Integration integration = IntegrationFactory.getInstance();" +
            "if (integration.isResourceReplaced($0, name)) {" +
            "  $_ = ResourceUtil.toInputStream(integration.findResources($0, name)); " +
            "}" +
            "else $_ = $proceed($$);";
          call.replace(replace);
        }
      }
    });

    // findMethod stays true only when fillResources(Vector, String) is missing, so at most one of
    // the two methods gets the check.
    boolean findMethod = true;

    try {
      // For a replaced resource, the integration's URLs are added to the caller's Vector and the
      // method returns early, which skips Resin's own search.
      ctClass.getDeclaredMethod("fillResources", pool.get(new String[]{Vector.class.getName(), String.class.getName()})).insertBefore("{" +
        "  String name = $2;" +
        "  if (name.startsWith(\"/\")) name = name.substring(1); " +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, name)) { " +
        "    $1.addAll(Arrays.asList(ResourceUtil.toURLs(integration.findResources($0, name))));" +
        "    return;" +
        "  } " +
        "}");
      findMethod = false;
    }
    catch (NotFoundException ex) {
    }

    if (findMethod) {
      try {
        // For a replaced resource, the integration's result is returned directly in place of
        // Resin's lookup.
        ctClass.getDeclaredMethod("findResources", pool.get(new String[]{String.class.getName()})).insertBefore("{" +
          "  String name = $1;" +
          "  if (name.startsWith(\"/\")) name = name.substring(1); " +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, name)) { " +
          "    return integration.findResources($0, name);" +
          "  } " +
          "}");
      }
      catch (NotFoundException ex) {
      }
    }
  }

  private void implementClassResourceSource(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // __getLocalResource asks each loader from getLoaders in list order and returns the first
    // non-null URL. It returns null when the list is null or empty or when no loader has the name.
    ctClass.addMethod(CtNewMethod.make("private URL __getLocalResource(String name) {" +
      "  ArrayList loaders = getLoaders();" +
      "  for (int i = 0; loaders != null && i < loaders.size(); i++) {" +
      "    Loader loader = (Loader) loaders.get(i);" +
      "    URL url = loader.getResource(name);" +
      "    if (url != null) return url;" +
      "  }" +
      "  return null;" +
      "}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
      "  return ResourceUtil.getClassResource(this, className); }",
      ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
      "  return ResourceUtil.asResource(__getLocalResource(name)); }",
      ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
      "  return ResourceUtil.asResources(findResources(name)); }",
      ctClass));
  }

  private void disableCaches(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Whatever interval Resin computes, callers get 0.
    ctClass.getDeclaredMethod("getDependencyCheckInterval").insertAfter("{" +
      "  $_ = 0;" +
      "}");

    // Inside getParentResource, every call to a method named getParentResource yields null instead
    // of running.
    ctClass.getDeclaredMethod("getParentResource").instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("getParentResource".equals(call.getMethodName())) {
          String replace = "{ $_ = null; }";
          call.replace(replace);
        }
      }
    });


  }

  /**
   * The method patched is loadClass(ClassEntry), or failing that loadClassEntry(ClassEntry). When
   * neither exists, no recording is added.
   */
  private void addResourseRecording(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = null;

    try {
      m = ctClass.getDeclaredMethod("loadClass", pool.get(new String[]{"com.caucho.loader.ClassEntry"}));
    }
    catch (NotFoundException ex) {
    }

    if (m == null) {
      try {
        m = ctClass.getDeclaredMethod("loadClassEntry", pool.get(new String[]{"com.caucho.loader.ClassEntry"}));
      }
      catch (NotFoundException ex) {
      }
    }

    if (m != null) {
      // The class name is recorded together with a URL built from its ClassEntry's classpath. This
      // happens only when isResourceReplaced(this, null) is false.
      m.insertBefore("{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (!integration.isResourceReplaced(this, null)) {" +
        "    integration.recordClassResource($0, $1.getName(), new URL($1.getClassPath().getURL()));" +
        "  }" +
        "}");
    }
  }
}
