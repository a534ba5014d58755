/*
 * Rewrites a JBoss Modules class loader with Javassist so that it serves replaced resources and
 * reloadable classes, refreshes its resource loaders and runs bytecode processors. process imports
 * packages into the pool, adds the ClassResourceSource interface and registers each new instance.
 * It then runs four steps that add members and edit method bodies. The steps share injected
 * members: the rewritten loadResourceLocal feeds __findLocalResource, the refreshableResources
 * field is rebuilt by jrProcessResources, and method-wide __className locals carry the requested
 * name into edited calls. The "moduleClassLoader.recalculate" monitor switches the path-building
 * edits between their normal and recalculation behaviour.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import java.nio.ByteBuffer;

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
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ByteBufferConverter;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

/**
 * JBoss Module class loader integration.
 */
public class ModuleClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A source expression, not a logger: it is spliced into injected code so the rewritten class
   * fetches the "Jboss" logger through LoggerFactory at run time.
   */
  static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Jboss\")";

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Javassist compiles each source string when make, insertBefore, insertAfter or replace is
    // called, so these imports must come first for injected code to use short names; ByteBuffer's
    // full class name is imported the same way for jrTransform.
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.jboss.modules");
    pool.importPackage("org.jboss.as.server.deployment.module");
    pool.importPackage(ByteBuffer.class.getName());
    // The interface's methods are added by processClassResourceSource before the class is loaded.
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Only constructors that call super get the registration, not those that delegate through
      // this(...), so one construction registers the instance once; insertAfter runs it after the
      // constructor body has set the fields.
      if (constructor.callsSuper()) {
        constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader((ClassLoader) $0, (ClassResourceSource) $0);");
      }
    }

    processClassResourceSource(cc);
    processAddingClasses(pool, cc);
    processFinding(pool, cc);
    processBytecodeProcessors(pool, cc);
  }

  /**
   * Every lookup added here goes through the class's own loadResourceLocal, which processFinding
   * rewrites, so resources replaced through the integration are returned here too.
   */
  private void processClassResourceSource(CtClass cc) throws NotFoundException, CannotCompileException {
    // Returns the URL of the first resource, or null when the list is null or empty.
    cc.addMethod(CtNewMethod.make("public java.net.URL __findLocalResource(String name) {" +
        "  List list = loadResourceLocal(name);" +
        "  if (list != null && !list.isEmpty()) {" +
        "    return ((org.jboss.modules.Resource)list.get(0)).getURL();" +
        "  }" +
        "  return null;" +
        "}", cc));
    // Collects the URL of each resource; a null list gives an empty enumeration, never null.
    cc.addMethod(CtNewMethod.make("public java.util.Enumeration __findLocalResources(String name) {" +
        "  Vector result = new Vector();" +
        "  List list = loadResourceLocal(name);" +
        "  if (list != null) {" +
        "    for (Iterator i = list.iterator(); i.hasNext(); ) {" +
        "      result.add(((org.jboss.modules.Resource)i.next()).getURL());" +
        "    }" +
        "  }" +
        "  return result.elements();" +
        "}", cc));
    cc.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(__findLocalResource(name));" +
        "}", cc));
    cc.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(__findLocalResources(name));" +
        "}", cc));
    // Turns a class name into its resource path, for example a.b.C into a/b/C.class.
    cc.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
        "}", cc));
  }

  /**
   * Makes the loader a RefreshableModule that forwards refresh calls to those of its resource
   * loaders that are refreshable themselves. It also edits path building so that a recalculation
   * leaves out paths from loaders that cannot refresh.
   */
  private void processAddingClasses(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addInterface(pool.get(RefreshableModule.class.getName()));
    // Null until jrProcessResources first runs, so jrCanRefresh is false before then; volatile
    // because the array is replaced whole while the refresh methods read it.
    cc.addField(CtField.make("private volatile " + RefreshableModule.class.getName() + "[] refreshableResources = null;", cc));
    // Keeps only loaders that implement RefreshableModule and report jrCanRefresh; when none
    // qualify, the result is an empty array and jrCanRefresh returns false.
    cc.addMethod(CtNewMethod.make("private void jrProcessResources() {" +
        "  ResourceLoader[] loaders = getResourceLoaders();" +
        "  List list = new ArrayList();" +
        "  for (int i = 0; i < loaders.length; i++){" +
        "    if (loaders[i] instanceof " + RefreshableModule.class.getName() + " && ((" + RefreshableModule.class.getName() + ")loaders[i]).jrCanRefresh()) {" +
        "      list.add(loaders[i]);" +
        "    }" +
        "  }" +
        "  refreshableResources = list.toArray(new " + RefreshableModule.class.getName() + "[0]);" +
        "}", cc));
    cc.addMethod(CtMethod.make("public boolean jrCanRefresh() {" +
        "  return refreshableResources != null && refreshableResources.length > 0;" +
        "}", cc));
    // |= is used instead of || so every loader is refreshed even after one reports a change; the
    // result is true if any loader changed.
    cc.addMethod(CtMethod.make("public boolean jrDoRefresh() {" +
        "  if (!jrCanRefresh()){" +
        "    return false;" +
        "  }" +
        "  boolean dirty = false;" +
        "  for (int i = 0; i < refreshableResources.length; i++) {" +
        "    dirty |= refreshableResources[i].jrDoRefresh();" +
        "  }" +
        "  return dirty;" +
        "}", cc));
    // Checks only for null, so it does nothing on an empty array.
    cc.addMethod(CtMethod.make("public void jrFinishRefresh() {" +
        "  if (refreshableResources != null) {" +
        "    for (int i = 0; i < refreshableResources.length; i++) {" +
        "      refreshableResources[i].jrFinishRefresh();" +
        "    }" +
        "  }" +
        "}", cc));
    // The array is recomputed after construction and after each setResourceLoaders call so that it
    // follows the current loader list.
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("jrProcessResources();");
      }
    }
    cc.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{"[Lorg.jboss.modules.ResourceLoaderSpec;"})).insertAfter("jrProcessResources();");
    // The two-argument setResourceLoaders builds the path map; these edits change its behaviour
    // only while the recalculate monitor is active.
    cc.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{"org.jboss.modules.Paths",
        "[Lorg.jboss.modules.ResourceLoaderSpec;"})).instrument(new ExprEditor() {

      public void edit(NewExpr expr) throws CannotCompileException {
        // During recalculation the new map starts with all existing paths, so a loader whose
        // getPaths is skipped below keeps its earlier entries.
        if ("java.util.HashMap".equals(expr.getClassName())) {
          expr.replace("$_ = $proceed();" +
              "if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\")) {" +
              "  $_.putAll(paths.getAllPaths());" +
              "}");
        }
      }

      public void edit(MethodCall call) throws CannotCompileException {
        if ("getPaths".equals(call.getMethodName())) {
          // while recalculating, skip the paths of loaders that cannot be refreshed
          call.replace("if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\")) {" +
              "  if (!(loader instanceof " + RefreshableModule.class.getName() + ") || !((" + RefreshableModule.class.getName() + ") loader).jrCanRefresh()) {" +
              "    " + LOG + ".trace(\"Skipping getPaths() for ResourceLoader: {}\", loader.getRootName());" +
              "    $_ = new ArrayList();" +
              "  }" +
              "  else $_ = $proceed();" +
              "} else $_ = $proceed();");
        } else if ("add".equals(call.getMethodName())) {
          // During recalculation, adding an element the collection already holds returns false
          // without calling add, so repeated recalculations do not duplicate entries.
          call.replace("if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\") && $0.contains($1)) $_ = false;else $_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * Routes resource lookups through the integration and lets reloadable classes win in
   * loadClassLocal. It keeps errors of the checked class-name prefix from being wrapped or
   * reported, and exposes the integration's own package path to the module.
   */
  private void processFinding(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // The branch is chosen once, at patch time: URLResource when the pool has that class,
    // otherwise URLConnectionResource; getCachingPolicy keys on the same class.
    cc.addMethod(CtNewMethod.make("private static Resource jrWrapInResource(java.net.URL url) {" +
        (JavassistUtil.hasClass(pool, "org.jboss.modules.URLResource")
            ? "return new org.jboss.modules.URLResource(url);"
            : "return new org.jboss.modules.URLConnectionResource(url);") +
        "}", cc));
    // When a name is reported as replaced, the regular lookup is skipped and the integration's
    // URLs are wrapped; an empty enumeration gives an empty list, which __findLocalResource treats
    // as not found.
    cc.getDeclaredMethod("loadResourceLocal", pool.get(new String[]{String.class.getName()})).insertBefore(
        "{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1)) {" +
        "    Enumeration iter = integration.findResources($0, $1);" +
        "    List resources = new ArrayList();" +
        "    while (iter.hasMoreElements()) {" +
        "      java.net.URL rebelUrl = (java.net.URL) iter.nextElement();" +
        "      resources.add(jrWrapInResource(rebelUrl));" +
        "    }" +
        "    return resources;" +
        "  }" +
        "}");
    CtMethod method = cc.getDeclaredMethod("loadClassLocal", new CtClass[] {
        pool.get(String.class.getName()), pool.get(boolean.class.getName())
    });
    // A method-wide local, because inside the getClassSpec edit below $1 means that call's
    // argument. The injected catch turns a NoClassDefFoundError into a LinkageError that names the
    // slash path and the module, but rethrows prefix-matched errors unchanged; on any other
    // LinkageError it returns the class if findLoadedClass now finds it, and otherwise rethrows.
    method.addLocalVariable("__className", pool.get(String.class.getName()));
    // return an already loaded or reloadable class before the regular lookup
    method.insertBefore("{" +
          "  __className = $1;" +
          "  try {" +
          "    Class result = findLoadedClass($1);" +
          "    if (result == null)" +
          "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null) {" +
          "      if ($2) {" +
          "        resolveClass(result);" +
          "      }" +
          "      return result;" +
          "    }" +
          "  }" +
          "  catch (NoClassDefFoundError e) {" +
          "    if (e.getClass().getName().startsWith(\"com.talnolio.javarebel\"))" +
          "      throw e;" +
          "    LinkageError ne = new LinkageError(\"Failed to link \" + ($1 == null ? \"null\" : $1.replace('.', '/')) + \" (\" + module + \")\");" +
          "    ne.initCause(e);" +
          "    throw ne;" +
          "  }" +
          "  catch (LinkageError e) {" +
          "    Class result = findLoadedClass($1);" +
          "    if (result != null) {" +
          "      if ($2) {" +
          "        resolveClass(result);" +
          "      }" +
          "      return result;" +
          "    }" +
          "    throw e;" +
          "  }" +
          "}");

    method.instrument(new ExprEditor() {

      public void edit(MethodCall call) throws CannotCompileException {
        // After a non-null class spec, the same receiver's resource for the same argument is
        // looked up and its URL is recorded against __className.
        if ("getClassSpec".equals(call.getMethodName())) {
          call.replace("{" +
              "  $_ = $proceed($$);" +
              "  if ($_ != null) {" +
              "    org.jboss.modules.Resource r = $0.getResource($1);" +
              "    if (r != null) {" +
              "      IntegrationFactory.getInstance().recordClassResource(this, __className, r.getURL());" +
              "    }" +
              "  }" +
              "}");
        }
      }

      public void edit(Handler handler) throws CannotCompileException {
        try {
          CtClass type = handler.getType();
          // Catch blocks for Error rethrow errors whose class name starts with the checked prefix
          // before the original handler can act on them.
          if (type != null && Error.class.getName().equals(type.getName())) {
            handler.insertBefore("{" +
                "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))" +
                "    throw $1;" +
                "}");
          }
        } catch (NotFoundException e) {
          // ignore;
        }
      }
    });
    // In defineClass, NoClassDefFoundError handlers rethrow prefix-matched errors, and
    // classDefineFailed is skipped for them so they are not reported as definition failures.
    cc.getDeclaredMethod("defineClass").instrument(new ExprEditor() {

      public void edit(Handler handler) throws CannotCompileException {
        try {
          CtClass type = handler.getType();
          if (type != null && NoClassDefFoundError.class.getName().equals(type.getName())) {
            handler.insertBefore("{" +
                "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\"))" +
                "    throw $1;" +
                "}");
          }
        } catch (NotFoundException e) {
          // ignore;
        }
      }

      public void edit(MethodCall call) throws CannotCompileException {
        if ("classDefineFailed".equals(call.getMethodName())) {
          call.replace("{" +
              "  if (!$1.getClass().getName().startsWith(\"com.talnolio.javarebel\")) {" +
              "    $proceed($$);" +
              "  }" +
              "}");
        }
      }
    });
    // Puts the integration's package path first in the loader paths and accepts it in every filter
    // check, so this module's loader can see that package.
    cc.getDeclaredMethod("setResourceLoaders", pool.get(new String[]{"org.jboss.modules.Paths",
        "org.jboss.modules.ResourceLoaderSpec[]"})).instrument(new ExprEditor() {

      public void edit(MethodCall call) throws CannotCompileException {
        if ("getPaths".equals(call.getMethodName())) {
          call.replace("{" +
              "  List list = new ArrayList();" +
              "  list.add(\"org/zeroturnaround/javarebel\");" +
              "  list.addAll($proceed($$));" +
              "  $_ = list;" +
              "}");
        } else if ("accept".equals(call.getMethodName())) {
          call.replace("{" +
              "  $_ = \"org/zeroturnaround/javarebel\".equals($1) || $proceed($$);" +
              "}");
        }
      }
    });
  }

  /**
   * Makes the loader its own bytecode processor whose process method runs the module's
   * transformer. A monitor entered around doDefineOrLoadClass makes process leave the bytecode
   * untouched while defineClass of that class is running in this loader.
   */
  private void processBytecodeProcessors(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));

    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      if (constructor.callsSuper()) {
        constructor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, "
            + WeakUtil.class.getName() + ".weakCBP($0), true);");
      }
    }
    CtMethod method = cc.getDeclaredMethod("defineClass");
    method.addLocalVariable("__className", pool.get(String.class.getName()));
    // The name is stored before the body runs so the doDefineOrLoadClass replacement can pass it
    // to enter.
    method.insertBefore("{__className = $1;}");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("doDefineOrLoadClass".equals(call.getMethodName())) {
          call.replace("{" +
                  ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className);" +
                  "  $_ = $proceed($$);" +
                  "}");
        }
      }
    });
    // true makes this a finally block, so exit runs even when defineClass throws, and the monitor
    // never stays active for the class.
    method.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);

    // A ClassTransformer takes and returns a ByteBuffer, which is converted back to bytes;
    // otherwise the five-argument byte-array transform is used. Both receive the name with
    // slashes, for example a/b/C for a.b.C.
    if (isJBossTransformer(cc)) {
      cc.addMethod(CtNewMethod.make("private byte[] jrTransform(String classname, byte[] bytecode) {" +
              "  ByteBuffer wrappedBytecode = ByteBuffer.wrap(bytecode);" +
              "  ByteBuffer transformedWrappedBytecode = this.transformer.transform(this, classname.replace('.', '/'), null, wrappedBytecode);" +
              "  return " + ByteBufferConverter.class.getName() + ".convert(transformedWrappedBytecode);" +
          "}", cc));
    } else {
      cc.addMethod(CtNewMethod.make("private byte[] jrTransform(String classname, byte[] bytecode) {" +
              "  return this.transformer.transform(this, classname.replace('.', '/'), null, null, bytecode);" +
          "}", cc));
    }

    // Returns the input unchanged when the monitor is active for this loader and class, when
    // transformer is null, or when the transformer returns null.
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
        " if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
        "    return bytecode;" +
        "  }" +

        "  if (this.transformer != null) {" +

        "   byte[] newBytes = jrTransform(classname, bytecode);" +

        "   if (newBytes != null)" +
        "     bytecode = newBytes;" +

        "  }" +
        "  return bytecode; " +
        "}", cc));
  }

  /**
   * True only when a declared field named transformer exists and its type is
   * org.jboss.modules.ClassTransformer; a type that cannot be resolved counts as false.
   */
  private boolean isJBossTransformer(CtClass cc) {
    CtField field = JavassistUtil.getDeclaredField(cc, "transformer");
    if (field == null) {
      return false;
    }
    try {
      return "org.jboss.modules.ClassTransformer".equals(field.getType().getName());
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Keys on the class that decides jrWrapInResource's generated source.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, "org.jboss.modules.URLResource");
  }
}
