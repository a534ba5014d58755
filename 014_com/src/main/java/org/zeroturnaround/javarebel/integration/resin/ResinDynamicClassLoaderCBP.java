/*
 * Instruments a Resin dynamic class loader so JRebel can supply reloadable classes and replaced
 * resources through it. process imports packages for the injected source and adds
 * ClassResourceSource. It hooks registration into init and destroy, then runs the helper steps in
 * turn: class lookup, resource lookup, ClassResourceSource methods, cache disabling, class
 * resource recording and, where the loader keeps ClassFileTransformers, bytecode processing.
 * Methods that only some versions declare are probed and skipped on NotFoundException. A missing
 * init, destroy, getResource or getDependencyCheckInterval propagates out of process.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResinDynamicClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as IntegrationFactory, URL,
    // ArrayList, Loader and ResourceUtil. They must be in place before any insert or replace
    // compiles.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.caucho.loader");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

    ///////////////////////////
    // Implement ClassResourceSource
    ///////////////////////////

    ctClass.addInterface(cp.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));

    // Registration runs after init's own body completes normally. $0 is the loader itself, passed
    // as both arguments.
    ctClass.getDeclaredMethod("init").insertAfter(
          "{" +
          "    IntegrationFactory.getInstance().registerClassLoader($0, $0);" +
          "}");

    // Unregistering after destroy pairs with the registration added to init.
    ctClass.getDeclaredMethod("destroy").insertAfter(
          "{" +
          "    IntegrationFactory.getInstance().unregisterClassLoader($0);" +
          "}");


    try {
      // reinitializeClassLoader runs after the original body has handled the new URL. Versions
      // without addURL(int, URL) get no such hook.
      ctClass.getDeclaredMethod("addURL", cp.get(new String[] {"int", "java.net.URL"})).insertAfter("{" +
                                                             "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
                                                             "}");
    } catch (NotFoundException e) {
      // no addURL(int, URL) in this version
    }


    processClassLoading(ctClass);

    processResources(cp, ctClass);

    implementClassResourceSource(ctClass);

    disableCaches(ctClass);

    addResourseRecording(cp, ctClass);

    processBytecodeProcessors(cp, ctClass);
  }

  /**
   * Patches findClassImpl when the class declares one, otherwise findClass. The first lookup is
   * only a probe and its result is discarded.
   */
  private void processClassLoading(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodName = "findClass";

    try {
      ctClass.getDeclaredMethod("findClassImpl");
      methodName = "findClassImpl";
    } catch (NotFoundException nfe) {}

    // Names starting with java.lang go straight to the original body. For other names, under the
    // loader's lock, an already loaded class wins, then any class findReloadableClass returns.
    // When both are null, the original lookup runs.
    ctClass.getDeclaredMethod(methodName).insertBefore(
        "{" +
        "   if (!$1.startsWith(\"java.lang\")) {" +
        "    synchronized ($0) {" +
        "      Class result =" +
        "        findLoadedClass($1);" +
        "      if (result != null)" +
        "        return result;" +
        "      result = " +
        "         IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "      if (result != null)" +
        "        return result;" +
        "    }" +
        "  }" +
        "}");
  }





  /**
   * Each editor covers two shapes of the same lookup: reading the _loaders field or calling
   * getLoaders(). For a name JRebel reports as replaced, the hook returns its URL at once; if
   * there is none, it yields an empty list so the method's loader loop finds nothing. Otherwise
   * $proceed keeps the normal list.
   */
  private void processResources(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("getResource").instrument(new ExprEditor() {
      public void edit(FieldAccess fa) throws CannotCompileException {
        if ("_loaders".equals(fa.getFieldName())) {
            fa.replace(
                "{" +
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced(this, name)) {" +
                "    URL result = integration.findResource(this, name);" +
                "    if (result != null)" +
                "      return result;" +
                "    $_ = new ArrayList();" +
                "  }" +
                "  else" +
                "    $_ = $proceed($$);" +
                "}"
            );
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("getLoaders".equals(m.getMethodName())) {
          m.replace(
                "{" +
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced(this, name)) {" +
                "    URL result = integration.findResource(this, name);" +
                "    if (result != null)" +
                "      return result;" +
                "    $_ = new ArrayList();" +
                "  }" +
                "  else" +
                "    $_ = $proceed($$);" +
                "}"
            );
        }
      }
    });

    // Same scheme as getResource, except the found URL is opened with
    // ResourceUtil.asRawInputStream, and a null stream falls back to the empty list.
    ctClass.getDeclaredMethod("getResourceAsStream").instrument(new ExprEditor() {
      public void edit(FieldAccess fa) throws CannotCompileException {
        if ("_loaders".equals(fa.getFieldName())) {
            fa.replace(
                "{" +
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced(this, name)) {" +
                "    URL url = integration.findResource(this, name);" +
                "    InputStream is = ResourceUtil.asRawInputStream(url);" +
                "    if (is != null)" +
                "      return is;" +
                "    $_ = new ArrayList();" +
                "  }" +
                "  else" +
                "    $_ = $proceed($$);" +
                "}"
            );
        }
      }
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getLoaders".equals(m.getMethodName())) {
          m.replace(
                "{" +
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced(this, name)) {" +
                "    URL url = integration.findResource(this, name);" +
                "    InputStream is = ResourceUtil.asRawInputStream(url);" +
                "    if (is != null)" +
                "      return is;" +
                "    $_ = new ArrayList();" +
                "  }" +
                "  else" +
                "    $_ = $proceed($$);" +
                "}"
            );
        }
      }
    });
    // resin4 stays true unless fillResources(Vector, String) exists. Only then is
    // findResources(String) patched instead, so at most one of the two gets the hook.
    boolean resin4 = true;
    try {
      // A leading slash is stripped before asking JRebel, so /META-INF/a.xml is checked as
      // META-INF/a.xml. For a replaced name, JRebel's URLs are added to the Vector and the
      // original body is skipped.
      ctClass.getDeclaredMethod("fillResources", cp.get(new String[] {(vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass).getName(), (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}))
          .insertBefore("{" +
              "  String name = $2;" +
              "  if (name.startsWith(\"/\"))" +
              "    name = name.substring(1);" +
              "  Integration integration = IntegrationFactory.getInstance();" +
              "  if (integration.isResourceReplaced($0, name)) {" +
              "    $1.addAll(Arrays.asList(ResourceUtil.toURLs(integration.findResources($0, name))));" +
              "    return;" +
              "  }" +
              "}");
      resin4 = false;
    }
    catch (NotFoundException nfe) {}

    if (resin4) {
      try{
        // Here a replaced name returns findResources' result directly instead of running the
        // original body.
        ctClass.getDeclaredMethod("findResources", cp.get(new String[] {(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()}))
        .insertBefore("{" +
              "  String name = $1;" +
              "  if (name.startsWith(\"/\"))" +
              "    name = name.substring(1);" +
              "  Integration integration = IntegrationFactory.getInstance();" +
              "  if (integration.isResourceReplaced($0, name))" +
              "    return integration.findResources($0, name);" +
              "}");

      }catch (NotFoundException nfe)
      {
      }
    }
  }

  /**
   * __getLocalResource asks each Loader from getLoaders() in list order and returns the first
   * non-null URL. It returns null when the list is null, empty or yields nothing. getLocalResource
   * wraps that result, and getLocalResources wraps findResources, which the hooks above may route
   * to JRebel.
   */
  private void implementClassResourceSource(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addMethod(CtNewMethod.make(
        "private URL __getLocalResource(String name) {" +
        "  ArrayList loaders = getLoaders();" +
        "  for (int i = 0; loaders != null && i < loaders.size(); i++) {" +
        "    Loader loader = (Loader) loaders.get(i);" +
        "    URL url = loader.getResource(name);" +
        "    if (url != null)" +
        "      return url;" +
        "  }" +
        "  return null;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
          "  return ResourceUtil.getClassResource(this, className);" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
          "  return ResourceUtil.asResource(__getLocalResource(name));" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
          "  return ResourceUtil.asResources(findResources(name));" +
        "}", ctClass));
  }


  /**
   * The interval hook overwrites the return value after the body has run. The getParentResource
   * edit is optional and skipped when the method is absent.
   */
  private void disableCaches(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // getDependencyCheckInterval always returns 0
    ctClass.getDeclaredMethod("getDependencyCheckInterval").insertAfter(
        "{" +
        "  $_ = 0;" +
        "}");

    try {
      // disable TimedCache put calls in getParentResource
      ctClass.getDeclaredMethod("getParentResource").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only put calls on com.caucho.util.TimedCache are swapped, so reads stay intact. The
          // replacement stores nothing and gives the call a null result.
          if (m.getClassName().equals("com.caucho.util.TimedCache") && m.getMethodName().equals("put")) {
            m.replace("{ $_ = null; }");
          }
        }
      });
    }catch (NotFoundException nfe)
    {
    }
  }

  /**
   * Tries loadClass(ClassEntry) first, then loadClassEntry(ClassEntry); when neither exists,
   * nothing is added.
   */
  private void addResourseRecording(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod meth = null;

    try {
      meth = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {"com.caucho.loader.ClassEntry"}));
    }
    catch (NotFoundException ex) {

    }
    if (meth == null) {
      try {
        meth = ctClass.getDeclaredMethod("loadClassEntry", cp.get(new String[] {"com.caucho.loader.ClassEntry"}));
      }
      catch (NotFoundException ex) {
      }
    }
    if (meth != null) {
      // record the class resource of each entry before it is loaded
      meth.insertBefore(
          "{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (!integration.isResourceReplaced(this, null)) {" +
          "    integration.recordClassResource($0, $1.getName(), new URL($1.getClassPath().getURL()));" +
          "  }" +
          "}");

    }
  }

  /**
   * Runs only when the loader has a _classFileTransformerList field and a loadClass(ClassEntry) or
   * loadClassEntry method. The fallback takes loadClassEntry by name alone, with no signature
   * check.
   */
  private void processBytecodeProcessors(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod meth = null;

    try {
      ctClass.getDeclaredField("_classFileTransformerList");
    } catch (NotFoundException nfe) {
      // no _classFileTransformerList field
      return;
    }
    try {
      meth = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {"com.caucho.loader.ClassEntry"}));
    }
    catch (NotFoundException ex) {

    }

    if (meth == null) {
      try {
        meth = ctClass.getDeclaredMethod("loadClassEntry");
      }
      catch (NotFoundException ex) {}

    }
    if (meth == null) {
      return;
    }

    cp.importPackage("java.lang.instrument");

    ctClass.addInterface(cp.get((classBytecodeProcessorClass == null ? (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : classBytecodeProcessorClass).getName()));

    CtConstructor[] ctCtActors = ctClass.getDeclaredConstructors();

    for (int i = 0; i < ctCtActors.length; i++) {
      CtConstructor actor = ctCtActors[i];

      // Only constructors that call super are hooked. A constructor delegating through this(...)
      // still reaches one of them, so each new loader adds itself, wrapped by WeakUtil.weakCBP,
      // exactly once.
      if (actor.callsSuper()) {
        actor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + (weakUtilClass == null ? (weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil")) : weakUtilClass).getName() + ".weakCBP($0), true);");
      }
    }
    // __identity joins the slash-form class name and the loader's identity hash, so com.a.Foo with
    // hash 42 gives com/a/Foo42. process builds its key as classname plus the same hash, so the
    // two match only when that classname is in slash form.
    meth.addLocalVariable("__identity", cp.get((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName()));
    meth.insertBefore("{" +
      "__identity = $1.getName().replace('.', '/') + System.identityHashCode($0);" + (monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".exit(__identity);" +
      "}");

    // Only defineClass calls are wrapped, so the key is entered just around them. While isActive
    // is true for that key, process returns the bytes without running the transformers.
    meth.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {

        if ("defineClass".equals(m.getMethodName())) {
          // defineClass method, have to enter recursion context temporarily
          m.replace("{" + (monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".enter(__identity);" +
            "  $_ = $proceed($$);" +
            "}");
        }
      }
    });

    // The true flag makes this exit run as a finally block, so it also runs when the method
    // throws. The key is rebuilt from $1 and $0 rather than read from __identity.
    meth.insertAfter((monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".exit($1.getName().replace('.', '/') + System.identityHashCode($0));", true);

    // Transformers run in list order, and each receives the previous result; a null return keeps
    // the current bytes. Null is passed for the class being redefined and the protection domain.
    ctClass.addMethod(CtNewMethod.make(

          "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
          "  if (" + (monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".isActive(classname + System.identityHashCode($0)) ) {" +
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
          "  return bytecode; " +
          "}"
        , ctClass));
  }
  /**
   * Class objects are resolved by classForName on first use and reused afterwards.
   */
  static  Class classResourceSourceClass;
  static  Class vectorClass;
  static  Class stringClass;
  static  Class classBytecodeProcessorClass;
  static  Class weakUtilClass;
  static  Class monitorUtilClass;
/**
 * A missing class becomes a NoClassDefFoundError, rethrown through sneakyThrow so no throws clause
 * is needed. That lets the ExprEditor callbacks call this method.
 */
static Class classForName(String arg0) {try {try { return Class.forName(arg0);}
catch (ClassNotFoundException ex) { throw new NoClassDefFoundError().initCause(ex);}}catch(Throwable t){throw sneakyThrow(t);}}

/**
 * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged; the method never
 * returns normally.
 */
@SuppressWarnings("unchecked")  
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{throw (T)t;}
}
