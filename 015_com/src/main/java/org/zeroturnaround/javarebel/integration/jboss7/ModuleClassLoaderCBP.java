/*
 * Rewrites the module class loader class with Javassist as it is loaded, so that it can refresh
 * its resource loaders, serve replaced classes and resources first, and pass the classes it
 * defines through a bytecode transformer. process imports packages so the injected source can use
 * short names, then runs three steps in order: adding refresh support, changing class and resource
 * lookup, and wiring the loader in as a bytecode processor. The injected code shares the added
 * refreshableResources field and per-method __className locals. It uses a monitor keyed by loader
 * and class name to tell process when defineClass is already running for a class.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.Handler;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

/**
 * Instruments the JBoss Modules module class loader.
 */
public class ModuleClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Holds Java source text, not a logger: it is pasted into injected code strings, so each use
   * calls LoggerFactory.getLogger("Jboss") at run time.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Jboss\")";

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The injected source strings use short names such as List, ResourceLoader, MonitorUtil and
    // IntegrationFactory, so these imports must be in place before any make, insertBefore or
    // replace below is compiled.
    pool.importPackage("java.util");
    pool.importPackage("org.jboss.modules");
    pool.importPackage("org.jboss.as.server.deployment.module");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // processAddingClasses must run first because it adds the field and jrProcessResources that
    // the constructors and setResourceLoaders are made to call.
    processAddingClasses(pool, ctClass);
    processFinding(pool, ctClass);
    processBytecodeProcessors(pool, ctClass);
  }

  /**
   * Makes the loader itself a RefreshableModule that caches which of its resource loaders can
   * refresh and hands refresh calls on to them.
   */
  private void processAddingClasses(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(RefreshableModule.class.getName()));

    // volatile, so an array rebuilt by jrProcessResources is visible to threads calling
    // jrCanRefresh or jrDoRefresh.
    ctClass.addField(CtField.make("private volatile " + RefreshableModule.class.getName() + "[] refreshableResources = null;", ctClass));

    StringBuffer sb = new StringBuffer();
    // Rebuilds the cache from getResourceLoaders(), keeping only loaders that implement
    // RefreshableModule and report jrCanRefresh(). For example, three loaders of which one is
    // refreshable yield a one-element array, and none yield an empty array, which jrCanRefresh
    // treats like null.
    sb.append("private void jrProcessResources() {");
    sb.append("  ResourceLoader[] loaders = getResourceLoaders();");
    sb.append("  List list = new ArrayList();");
    sb.append("  for (int i = 0; i < loaders.length; i++){");
    sb.append("    if (loaders[i] instanceof " + RefreshableModule.class.getName() + " && ((" + RefreshableModule.class.getName() + ")loaders[i]).jrCanRefresh()) {");
    sb.append("      list.add(loaders[i]);");
    sb.append("    }");
    sb.append("  }");
    sb.append("  refreshableResources = list.toArray(new " + RefreshableModule.class.getName() + "[0]);");
    sb.append("}");
    ctClass.addMethod(CtNewMethod.make(sb.toString(), ctClass));
    ctClass.addMethod(CtMethod.make("public boolean jrCanRefresh() {" +
        "  return refreshableResources != null && refreshableResources.length > 0;" +
        "}", ctClass));
    // Uses |= rather than ||, so every cached loader refreshes even after one reports a change; it
    // returns true if any was dirty, and false when nothing is cached.
    ctClass.addMethod(CtMethod.make("public boolean jrDoRefresh() {" +
        "  if (!jrCanRefresh()){ return false; } boolean dirty = false;" +
        "  for (int i = 0; i < refreshableResources.length; i++) {" +
        "    dirty |= refreshableResources[i].jrDoRefresh();" +
        "  }" +
        "  return dirty;" +
        "}", ctClass));

    // Only constructors that call super are hooked, so a constructor delegating to this(...) does
    // not run jrProcessResources twice.
    for (CtConstructor ctCon : ctClass.getDeclaredConstructors()) {
      if (ctCon.callsSuper()) {
        ctCon.insertAfter("jrProcessResources();");
      }
    }

    // The cache is rebuilt whenever the loader set is replaced through the one-argument overload,
    // so refresh does not act on the old loaders.
    ctClass.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{
      "[Lorg.jboss.modules.ResourceLoaderSpec;",
    })).insertAfter("jrProcessResources();");
    // In the overload taking Paths, the path rebuild is changed only while the
    // "moduleClassLoader.recalculate" monitor is active; otherwise each replaced expression just
    // proceeds.
    ctClass.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{
      "org.jboss.modules.Paths",
      "[Lorg.jboss.modules.ResourceLoaderSpec;",
    })).instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // While recalculating, each new HashMap starts as a copy of the current paths, so the
        // rebuild adds to the existing map rather than starting empty.
        if ("java.util.HashMap".equals(e.getClassName())) {
          e.replace("$_ = $proceed();" +
              "if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\")) {" +
              "  $_.putAll(paths.getAllPaths());" +
              "}");
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // While recalculating, a loader that is not refreshable contributes an empty path list, so
        // its contents are not scanned again; refreshable loaders go through unchanged.
        if ("getPaths".equals(m.getMethodName())) {
          m.replace("if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\")) {" +
              "if (!(loader instanceof " + RefreshableModule.class.getName() + ") || !((" +
              RefreshableModule.class.getName() + ") loader).jrCanRefresh()) {" +
              "    " + LOG + ".trace(\"Skipping getPaths() for ResourceLoader: {}\", loader.getRootName());" +
              "    $_ = new ArrayList();" +
              "  }" +
              "  else $_ = $proceed();" +
              "} else $_ = $proceed();");
        } else if ("add".equals(m.getMethodName())) {
          // While recalculating, add returns false without adding when the collection already
          // holds the element, so entries already copied in are not added twice.
          m.replace("if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\") && $0.contains($1)) $_ = false;" +
              "else $_ = $proceed($$);");
        }
      }
    });
  }

  private void processFinding(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // If the integration reports the name as replaced, the method returns a URLResource for each
    // found URL, in order, and never reaches the original body; an empty enumeration yields an
    // empty list.
    ctClass.getDeclaredMethod("loadResourceLocal", pool.get(new String[]{
        String.class.getName()
    })).insertBefore(
        "{" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, $1)) {" +
            "    Enumeration iter = integration.findResources($0, $1);" +
            "    List resources = new ArrayList();" +
            "    while (iter.hasMoreElements()) {" +
            "      java.net.URL rebelUrl = (java.net.URL) iter.nextElement();" +
            "      resources.add(new org.jboss.modules.URLResource(rebelUrl));" +
            "    }" +
            "    return resources;" +
            "  }" +
            "}");
    // Hide internal exceptions from webapp developer.
    CtMethod loadClassLocalMethod = ctClass.getDeclaredMethod("loadClassLocal", new CtClass[]{
        pool.get(String.class.getName()),
        pool.get(boolean.class.getName())
    });
    // __className keeps the requested name available to the later getClassSpec replacement, where
    // $1 means that call's own argument instead.
    loadClassLocalMethod.addLocalVariable("__className", pool.get(String.class.getName()));
    // Tries an already loaded class, then a reloadable one; a hit is resolved if $2 asks and
    // returned early, and null falls through to normal loading. A NoClassDefFoundError whose class
    // name has the given prefix is rethrown as is, while others are wrapped in a LinkageError
    // naming the slash form and the module, e.g. a.b.C becomes a/b/C. Any other LinkageError is
    // retried once through findLoadedClass and rethrown only if that still finds nothing.
    loadClassLocalMethod.insertBefore(
        "{  __className = $1;"
        + "  try {"
        + "    Class result = findLoadedClass($1);"
        + "    if (result == null)"
        + "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);"
        + "    if (result != null) {"
        + "      if ($2) {"
        + "        resolveClass(result);"
        + "      }"
        + "      return result;"
        + "    }"
        + "  }"
        + "  catch (NoClassDefFoundError e) {"
          + "    if (e.getClass().getName().startsWith(\"com.talnolio.javarebel\")) throw e;"
        + "    LinkageError ne = new LinkageError(\"Failed to link \" + ($1 == null ? \"null\" : $1.replace('.', '/')) + \" (\" + module + \")\");"
        + "    ne.initCause(e);"
        + "    throw ne;"
        + "  }"
        + "  catch (LinkageError e) {"
        + "    Class result = findLoadedClass($1);"
        + "    if (result != null) {"
        + "      if ($2) {"
        + "        resolveClass(result);"
        + "      }"
        + "      return result;"
        + "    }"
        + "    throw e;"
        + "  }"
        + "}");
    loadClassLocalMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // After the original call, a non-null spec leads to recording the class resource URL under
        // __className; a null resource is skipped.
        if ("getClassSpec".equals(m.getMethodName())) {
          m.replace(
              // Record the resource URL of the class being loaded.
              "{"
              + "  $_ = $proceed($$);"
              + "  if ($_ != null) {"
              + "    org.jboss.modules.Resource r = $0.getResource($1);"
              + "    if (r != null) {"
              + "      IntegrationFactory.getInstance().recordClassResource(this, __className, r.getURL());"
              + "    }"
              + "  }"
              + "}");
        }
      }

      // Each catch of Error first rethrows errors whose class name has the given prefix, so that
      // handler cannot wrap them. A NotFoundException for the handler type is ignored, which
      // leaves that handler unchanged.
      @Override
      public void edit(Handler h) throws CannotCompileException {
        try {
          CtClass type = h.getType();
          if (type != null) {
            if (Error.class.getName().equals(type.getName())) {
              h.insertBefore(
                  "{"
                  + "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))"
                  + "    throw $1;"
                  + "}");
            }
          }
        } catch (NotFoundException e) {
        }
      }
    });
    CtMethod defineClassMethod = ctClass.getDeclaredMethod("defineClass");
    defineClassMethod.instrument(new ExprEditor() {
      @Override
      public void edit(Handler h) throws CannotCompileException {
        try {
          CtClass type = h.getType();
          if (type != null) {
            // NoClassDefFoundError handlers here rethrow prefixed errors first, and
            // classDefineFailed is skipped for them, so it is called only for other failures.
            if (NoClassDefFoundError.class.getName().equals(type.getName())) {
              h.insertBefore(
                  "{"
                  + "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))"
                  + "    throw $1;"
                  + "}");
            }
          }
        } catch (NotFoundException e) {
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("classDefineFailed".equals(m.getMethodName())) {
          m.replace(
              "{"
              + "  if (!$1.getClass().getName().startsWith(\"com.talnolio.javarebel\")) {"
              + "    $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
    // The fixed package path is always placed ahead of the loader paths and always accepted by the
    // path filter, so classes under it can be found through every module's loaders.
    ctClass.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{
      "org.jboss.modules.Paths",
      "org.jboss.modules.ResourceLoaderSpec[]"
    })).instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getPaths".equals(m.getMethodName())) {
          m.replace(
              // always include the org/zeroturnaround/javarebel path
              "{"
              + "  List list = new ArrayList();"
              + "  list.add(\"org/zeroturnaround/javarebel\");"
              + "  list.addAll($proceed($$));"
              + "  $_ = list;"
              + "}");
        } else if ("accept".equals(m.getMethodName())) {
          m.replace(
              // always accept the org/zeroturnaround/javarebel path
              "{"
              + "  $_ = \"org/zeroturnaround/javarebel\".equals($1) || $proceed($$);"
              + "}");
        }
      }
    });
  }

  private void processBytecodeProcessors(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    // Each super-calling constructor registers the loader with the result of WeakUtil.weakCBP($0)
    // as a processor for its own classes.
    for (CtConstructor ctCon : ctClass.getDeclaredConstructors()) {
      if (ctCon.callsSuper()) {
        ctCon.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " +
            WeakUtil.class.getName() + ".weakCBP($0), true);");
      }
    }
    // defineClass calls exit for the name on entry, enter just before doDefineOrLoadClass, and
    // exit again after it returns or throws (insertAfter with asFinally true), so isActive holds
    // only around that inner call.
    CtMethod defineClassMethod = ctClass.getDeclaredMethod("defineClass");
    defineClassMethod.addLocalVariable("__className", pool.get(String.class.getName()));
    defineClassMethod.insertBefore("{" +
        "  __className = $1;" +
        ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, __className);" +
        "}");
    defineClassMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("doDefineOrLoadClass".equals(m.getMethodName())) {
          m.replace("{" +
              ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className);" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
    defineClassMethod.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);
    // Returns the bytecode untouched while the monitor is active for this loader and name, so a
    // class already inside defineClass is not transformed here. Otherwise it passes the slash-form
    // name, e.g. a.b.C as a/b/C, to this.transformer and keeps the original bytes when that
    // returns null.
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
            "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
            "    return bytecode;" +
            "  }" +
            "  if (this.transformer != null) { " +
            "   byte[] newBytes = this.transformer.transform(this, classname.replace('.', '/'), null, null, bytecode);" +
            "   if (newBytes != null)" +
            "     bytecode = newBytes;" +
            "  }" +
            "  return bytecode; " +
            "}", ctClass));
  }
}
