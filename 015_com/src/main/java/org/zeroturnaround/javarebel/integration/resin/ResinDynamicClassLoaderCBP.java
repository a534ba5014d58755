/*
 * Rewrites a Resin dynamic class loader with Javassist so that it registers with the integration,
 * serves reloadable classes and replaced resources, and passes defined classes through registered
 * transformers. process first imports packages into the pool so the injected source strings can
 * use short names such as IntegrationFactory, URL and ArrayList. It then hooks init, destroy and
 * addURL, and runs the private steps in a fixed order: class lookup, resource lookup,
 * ClassResourceSource methods, cache settings, class-origin recording and transformer support. A
 * missing optional method is skipped by catching NotFoundException. A missing init, destroy,
 * getResource, getResourceAsStream or getDependencyCheckInterval makes the exception propagate out
 * of process.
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
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

/**
 * Processor for {@link com.caucho.loader.DynamicClassLoader}.
 */
public class ResinDynamicClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The importPackage calls have to come before any insert or replace, because Javassist compiles
   * each source string when it is inserted and the strings use simple class names.
   */
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("java.util");
    pool.importPackage("com.caucho.loader");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resin");

    // The interface's lookup methods are added later in this same call by
    // implementClassResourceSource; the class is only compiled from the pool afterwards.
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));
    // insertAfter code runs only when init returns normally, so a loader whose init throws is
    // never registered; destroy mirrors this with unregistration.
    cc.getDeclaredMethod("init").insertAfter("{"+
        "    IntegrationFactory.getInstance().registerClassLoader($0, $0);"+
        "}");
    cc.getDeclaredMethod("destroy").insertAfter("{"+
        "    IntegrationFactory.getInstance().unregisterClassLoader($0);"+
        "}");
    // addURL is matched by its exact (int, URL) signature. When it is present, the integration
    // reinitializes the loader after each added URL so the new path is taken into account.
    try {
      CtMethod addUrl = cc.getDeclaredMethod("addURL", pool.get(new String[]{"int", "java.net.URL"}));
      addUrl.insertAfter("{"+
          "   IntegrationFactory.getInstance().reinitializeClassLoader($0);"+
          "}");
    } catch (NotFoundException e) { // the method is optional
    }

    processClassLoading(cc);
    processResources(pool, cc);
    implementClassResourceSource(cc);
    disableCaches(cc);
    addResourseRecording(pool, cc);
    processBytecodeProcessors(pool, cc);
  }

  /**
   * Prefers findClassImpl when the class declares it and otherwise patches findClass. The
   * prepended block skips names starting with "java.lang". For "com.foo.Bar" it first returns an
   * already loaded class, then asks findReloadableClass, and falls through to the original body
   * only if both give null. The lock on the loader keeps the two lookups together for concurrent
   * callers.
   */
  private void processClassLoading(CtClass cc) throws CannotCompileException, NotFoundException {
    String findImpl = "findClass";
    try {
      cc.getDeclaredMethod("findClassImpl");
      findImpl = "findClassImpl";
    } catch (NotFoundException e) {
      // pass
    }
    cc.getDeclaredMethod(findImpl).insertBefore("{"+
        "   if (!$1.startsWith(\"java.lang\")) {"+
        "    synchronized ($0) {"+
        "      Class result ="+
        "        findLoadedClass($1);"+
        "      if (result != null)"+
        "        return result;"+
        "      result = "+
        " IntegrationFactory.getInstance().findReloadableClass($0, $1);"+
        "      if (result != null)"+
        "        return result;"+
        "    }"+
        "  }"+
        "}");
  }

  private void processResources(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // Both editors are installed because getResource may reach the loader list either by reading
    // the _loaders field or by calling getLoaders(); whichever form appears is rewritten. For a
    // replaced resource a found URL is returned at once. If none is found, the list becomes an
    // empty ArrayList, so the original iteration finds nothing in this loader's own paths. For any
    // other resource $proceed keeps the original value.
    cc.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      public void edit(FieldAccess access) throws CannotCompileException {
        String s = "_loaders";
        if (s.equals(access.getFieldName())) {
          access.replace("{"+
              "  Integration integration = IntegrationFactory.getInstance();"+
              "  if (integration.isResourceReplaced(this, name)) {"+
              "    URL result = integration.findResource(this, name);"+
              "    if (result != null)"+
              "      return result;"+
              "    $_ = new ArrayList();"+
              "  }"+
              "  else"+
              "    $_ = $proceed($$);"+
              "}");
        }
      }

      // Same rewrite as for the field read, applied to calls named getLoaders; it matches on the
      // method name only.
      public void edit(MethodCall call) throws CannotCompileException {
        String s = "getLoaders";
        String tmpVar = "$_";
        if (s.equals(call.getMethodName())) {
          call.replace("{"+
              "  Integration integration = IntegrationFactory.getInstance();"+
              "  if (integration.isResourceReplaced(this, name)) {"+
              "    URL result = integration.findResource(this, name);"+
              "    if (result != null)"+
              "      return result;"+
              "    " + tmpVar + " = new ArrayList();"+
              "  }"+
              "  else"+
              "    "+ tmpVar +" = $proceed($$);"+
              "}");
        }
      }
    });
    // Same pattern for getResourceAsStream, except that the replacement URL is turned into a
    // stream by ResourceUtil.asRawInputStream. Only a non-null stream is returned; otherwise the
    // loader list is emptied.
    cc.getDeclaredMethod("getResourceAsStream").instrument(new ExprEditor() {
      public void edit(FieldAccess access) throws CannotCompileException {
        String s = "_loaders";
        String tmpVar = "$_";
        if (s.equals(access.getFieldName())) {
          access.replace("{"+
              "  Integration integration = IntegrationFactory.getInstance();"+
              "  if (integration.isResourceReplaced(this, name)) {"+
              "    URL url = integration.findResource(this, name);"+
              "    InputStream is  = ResourceUtil.asRawInputStream(url);"+
              "    if (is != null)"+
              "      return is;"+
              "    "+ tmpVar +" = new ArrayList();"+
              "  }"+
              "  else"+
              "    "+ tmpVar +" = $proceed($$);"+
              "}");
        }
      }

      public void edit(MethodCall access) throws CannotCompileException {
        String s = "getLoaders";
        String tmpVar = "$_";
        if (s.equals(access.getMethodName())) {
          access.replace("{"+
              "  Integration integration = IntegrationFactory.getInstance();"+
              "  if (integration.isResourceReplaced(this, name)) {"+
              "    URL url = integration.findResource(this, name);"+
              "    InputStream is  = ResourceUtil.asRawInputStream(url);"+
              "    if (is != null)"+
              "      return is;"+
              "    "+ tmpVar +" = new ArrayList();"+
              "  }"+
              "  else"+
              "    "+ tmpVar +" = $proceed($$);"+
              "}");
        }
      }
    });

    // fillResources is preferred; findResources is patched only when fillResources is absent, so
    // at most one of them gets a hook.
    boolean handleFindResources = true;

    try {
      // The leading slash is stripped before asking the integration, so "/META-INF/a.xml" is
      // checked as "META-INF/a.xml". For a replaced name the integration's URLs are added to the
      // vector and the original body is skipped.
      cc.getDeclaredMethod("fillResources", pool.get(new String[]{Vector.class.getName(), String.class.getName()})).insertBefore("{"+
          "  String name = $2;"+
          "  if (name.startsWith(\"/\"))"+
          "    name = name.substring(1);"+
          "  Integration integration = IntegrationFactory.getInstance();"+
          "  if (integration.isResourceReplaced($0, name)) {"+
          "    $1.addAll(Arrays.asList(ResourceUtil.toURLs(integration.findResources($0, name))));"+
          "    return;"+
          "  }"+
          "}");
      // Cleared only after the insert succeeded, so a missing fillResources leaves the flag true
      // and the findResources fallback runs.
      handleFindResources = false;
    } catch (NotFoundException e) {
      // no fillResources, patch findResources instead
    }

    if (handleFindResources) {
      try {
        // The fallback returns the integration's result directly instead of filling a vector.
        cc.getDeclaredMethod("findResources", pool.get(new String[]{String.class.getName()})).insertBefore("{"+
            "  String name = $1;"+
            "  if (name.startsWith(\"/\"))"+
            "    name = name.substring(1);"+
            "  Integration integration = IntegrationFactory.getInstance();"+
            "  if (integration.isResourceReplaced($0, name))"+
            "    return integration.findResources($0, name);"+
            "}");
      } catch (NotFoundException e) {
        // no findResources method either, so we skip that
      }
    }
  }

  /**
   * __getLocalResource walks getLoaders() in list order and returns the first non-null URL from
   * any Loader. It returns null when the list is null, empty or has no match, and this method
   * consults no parent loader.
   */
  private void implementClassResourceSource(CtClass cc) throws CannotCompileException, NotFoundException {
    String tmpVar = "loaders";
    cc.addMethod(CtNewMethod.make("private URL __getLocalResource(String name) {"+
        "  ArrayList " + tmpVar + " = getLoaders();"+
        "  for (int i = 0; " + tmpVar + " != null && i < " + tmpVar + ".size(); i++) {"+
        "    Loader loader = (Loader) " + tmpVar + ".get(i);"+
        "    URL url = loader.getResource(name);"+
        "    if (url != null)"+
        "      return url;"+
        "  }"+
        "  return null;"+
        "}", cc));
    // The public methods only wrap URLs into Resource objects via ResourceUtil; getLocalResources
    // goes through findResources, including any hook added to it above.
    cc.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {"+
        "  return ResourceUtil.getClassResource(this, className);"+
        "}", cc));
    cc.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {"+
        "  return ResourceUtil.asResource(__getLocalResource(name));"+
        "}", cc));
    cc.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {"+
        "  return ResourceUtil.asResources(findResources(name));"+
        "}", cc));
  }

  /**
   * The check interval is overwritten with 0 after the original body has computed its value. In
   * getParentResource, every TimedCache.put call is replaced by a null result, so that method
   * never stores an entry in the cache.
   */
  private void disableCaches(CtClass cc) throws CannotCompileException, NotFoundException {
    cc.getDeclaredMethod("getDependencyCheckInterval").insertAfter("{"+
        "  $_ = 0;"+
        "}");
    try {
      cc.getDeclaredMethod("getParentResource").instrument(new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          if (call.getClassName().equals("com.caucho.util.TimedCache") && call.getMethodName().equals("put")) {
            call.replace("{ $_ = null; }");
          }
        }
      });
    } catch (NotFoundException e) {
      // the method is optional
    }
  }

  /**
   * Looks for loadClass(ClassEntry) first and then loadClassEntry(ClassEntry); if neither exists,
   * no recording is added. Before a class entry is loaded, and unless the integration reports a
   * replacement for a null name, it records the entry's class name together with the URL of its
   * class path.
   */
  private void addResourseRecording(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod loadMethod = null;
    try {
      loadMethod = cc.getDeclaredMethod("loadClass", pool.get(new String[]{"com.caucho.loader.ClassEntry"}));
    } catch (NotFoundException e) {
      // pass
    }
    if (loadMethod == null) {
      try {
        loadMethod = cc.getDeclaredMethod("loadClassEntry", pool.get(new String[]{"com.caucho.loader.ClassEntry"}));
      } catch (NotFoundException e) {
        // pass
      }
    }
    if (loadMethod != null) {
      loadMethod.insertBefore("{"+
          "  Integration integration = IntegrationFactory.getInstance();"+
          "  if (!integration.isResourceReplaced(this, null)) {"+
          "    integration.recordClassResource($0, $1.getName(), new URL($1.getClassPath().getURL()));"+
          "  }" +
          "}");
    }
  }

  /**
   * Runs only when the class declares _classFileTransformerList. Unlike addResourseRecording, the
   * fallback here looks up loadClassEntry by name only, without a parameter signature.
   */
  private void processBytecodeProcessors(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      cc.getDeclaredField("_classFileTransformerList");
    } catch (NotFoundException e) {
      // without a transformer list there is nothing to apply
      return;
    }
    CtMethod loadMethod = null;
    try {
      loadMethod = cc.getDeclaredMethod("loadClass", pool.get(new String[]{"com.caucho.loader.ClassEntry"}));
    } catch (NotFoundException e) {
      // pass
    }
    if (loadMethod == null) {
      try {
        loadMethod = cc.getDeclaredMethod("loadClassEntry");
      } catch (NotFoundException e) {
        // pass
      }
    }
    if (loadMethod == null) {
      return;
    }
    pool.importPackage("java.lang.instrument");
    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    // The loader registers itself as an integration processor through WeakUtil.weakCBP after init
    // returns.
    cc.getDeclaredMethod("init").insertAfter(
        "IntegrationFactory.getInstance().addIntegrationProcessor($0, " +
            WeakUtil.class.getName() + ".weakCBP($0), true);");
    // __className is assigned before the body runs, so the defineClass wrapper can pass the class
    // name to the monitor. insertAfter's second argument makes exit run as a finally block, so it
    // runs even when loading throws.
    loadMethod.addLocalVariable("__className", pool.get(String.class.getName()));
    loadMethod.insertBefore(
        "{" +
          "__className = $1.getName();" +
        "}"
    );
    loadMethod.instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("defineClass".equals(call.getMethodName())) {
          call.replace("{" +
              ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className);" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
    loadMethod.insertAfter(
        ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1.getName());", true);
    // While the monitor reports this loader as inside defineClass for the class, the bytes are
    // returned untouched. Otherwise each transformer runs in list order, and a null result keeps
    // the previous bytes. With transformers [A, B], if A returns null and B returns b2, B sees the
    // original bytes and b2 is returned.
    cc.addMethod(CtNewMethod.make(
    "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
    "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() +  ".isActive(cl, classname)) {" +
    "    return bytecode;" +
    "  }" +
    "  if (this._classFileTransformerList != null) {" +
    "    for (int i = 0; i < this._classFileTransformerList.size(); i++) {" +
    "      ClassFileTransformer transformer = (ClassFileTransformer)this._classFileTransformerList.get(i);" +
    "      byte[] newBytes = transformer.transform(this, classname, null, null, bytecode);" +
    "      if (newBytes != null)" +
    "        bytecode = newBytes;" +
    "    }" +
    "  }" +
    "  return bytecode; }", cc));
  }

}
