/*
 * Rewrites WebSphere CompoundClassLoader classes so that JRebel's integration can register each
 * loader and serve reloadable classes and replaced resources ahead of the loader's own lookup. It
 * also records which file each class came from and puts the integration's URLs in front of the
 * reported class path. process detects the CEI+ variant by a declared preDefinePlugins field, then
 * runs the steps in a fixed order. processCreation must come before processDisposing, because it
 * adds the __weakRefToCBP field that the dispose code refers to. For CEI+ loaders the class also
 * becomes a ClassBytecodeProcessor that passes bytecode through its predefine plugins.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import java.util.Vector;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.NopMap;
import org.zeroturnaround.javarebel.integration.util.NopSet;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Instruments CEI and CEI+ CompoundClassLoaders.
 * <p/>
 * CEI+ loaders are recognized by their preDefinePlugins field.
 */
public class CompoundClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the inserted source strings use short names such as IntegrationFactory,
    // ResourceUtil, URL, File and Vector.
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("java.io");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");

    boolean isCEIPlus = hasField(ctClass, "preDefinePlugins");

    // The interface is declared first so that constructor code can cast $0 to ClassResourceSource.
    // Its methods are added by the later steps.
    ctClass.addInterface(pool.get(ClassResourceSource.class.getName()));

    if (isCEIPlus) {
      ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    }

    processCreation(pool, ctClass, isCEIPlus);
    processDisposing(ctClass, isCEIPlus);
    processUpdating(ctClass);
    processClassLoading(pool, ctClass);
    processResourceFinding(pool, ctClass);
    processMultipleResourceFinding(pool, ctClass);
    processClassPath(pool, ctClass);

    if (isCEIPlus) {
      implementClassBytecodeProcessor(pool, ctClass);
    }

  }

  /**
   * Builds one code string and appends it to every constructor that calls super, so it runs for
   * each new loader after the superclass part is set up.
   */
  private void processCreation(ClassPool pool, CtClass ctClass, boolean isCEIPlus) throws CannotCompileException {
    StringBuilder sb = new StringBuilder();
    sb.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    if (isCEIPlus) {
      // the loader registers itself as an integration processor through a weak reference
      ctClass.addField(CtField.make("private final " + ClassBytecodeProcessor.class.getName() + " __weakRefToCBP = " + WeakUtil.class.getName() + ".weakCBP(this);", ctClass));
      sb.append("IntegrationFactory.getInstance().addIntegrationProcessor($0, __weakRefToCBP, true);");
    }
    // These fields exist only in some loader variants, so they are checked first, since assigning
    // a missing field would fail to compile. Whatever the constructor stored in them is then
    // replaced by a NopSet, or by a synchronized NopMap.
    if (hasField(ctClass, "badResources")) {
      sb.append("badResources = new " + NopSet.class.getName() + "();");
    }
    if (hasField(ctClass, "resourceRequestCache")) {
      sb.append("resourceRequestCache = Collections.synchronizedMap(new " + NopMap.class.getName() + "());");
    }

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // A constructor that delegates to this(...) ends up in a super-calling one anyway, so
      // skipping it keeps registration from happening twice.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter(sb.toString());
      }
    }
  }

  /**
   * insertBefore prepends, so the second insertion runs first: a CEI+ loader is removed as an
   * integration processor before it is unregistered. A missing dispose is only logged, while
   * compile failures still propagate.
   */
  private void processDisposing(CtClass ctClass, boolean isCEIPlus) throws CannotCompileException {
    try {
      ctClass.getDeclaredMethod("dispose").insertBefore("IntegrationFactory.getInstance().unregisterClassLoader($0);");

      if (isCEIPlus) {
        ctClass.getDeclaredMethod("dispose").insertBefore("IntegrationFactory.getInstance().removeIntegrationProcessor(__weakRefToCBP);");
      }
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  private void processUpdating(CtClass ctClass) throws CannotCompileException {
    try {
      // After addProviders returns, the integration is asked to reinitialize this loader. Loaders
      // without that method are left as they are.
      ctClass.getDeclaredMethod("addProviders").insertAfter("{" +
          "   IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
      // good, addProviders doesn't exist and we don't have to deal with that
    }
  }

  private void processClassLoading(ClassPool pool, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod m = ctClass.getDeclaredMethod("findClass", new CtClass[] {pool.get(String.class.getName()), CtClass.booleanType});
      // This is the prefix for findClass(String, boolean). An already loaded class wins, then a
      // reloadable class from the integration, and if neither is found the original lookup runs. A
      // ClassNotFoundException from the integration is rethrown only when the boolean argument is
      // true; otherwise the loader's own search still runs.
      m.insertBefore("{" +
          "  Class result = findLoadedClass($1);" +
          "  if (result != null)" +
          "    return result;" +
          "  try {" +
          "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null)" +
          "      return result;" +
          "  }" +
          "  catch (java.lang.ClassNotFoundException e) {" +
          "    if ($2)" +
          "      throw e;" +
          "  }" +
          "}");
    } catch (NotFoundException x) {
      // this method may be absent
    }

    try {
      CtMethod m = ctClass.getDeclaredMethod("localFindClass");
      // Same prefix for localFindClass, except that a ClassNotFoundException from the integration
      // is always swallowed.
      m.insertBefore("{" +
          "  Class result = findLoadedClass($1);" +
          "  if (result != null)" +
          "    return result;" +
          "  try {" +
          "    Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null)" +
          "      return result;" +
          "  }" +
          "  catch (java.lang.ClassNotFoundException e) {" +
          "  }" +
          "}");
    } catch (NotFoundException x) {
      // this method may be absent
    }

    // part of the ClassResourceSource implementation
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return ResourceUtil.asResource(findResource(className.replace('.', '/') + \".class\"));" +
        "}", ctClass));
  }

  /**
   * Puts the replaced-resource check in front of findResource and localGetResourceAsStream, adds
   * getLocalResource, and hooks the class-byte lookup to record each class's source file. Unlike
   * the optional methods, a missing classLoadedFromFile, or a class without both lookup methods,
   * throws NotFoundException out of process.
   */
  private void processResourceFinding(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      CtMethod m = ctClass.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName()}));
      // If the integration reports the name as replaced, its URL is returned and the original
      // search is skipped. A missing findResource(String) is logged, not fatal.
      m.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().error(e);
    }

    try {
      CtMethod m = ctClass.getDeclaredMethod("localGetResourceAsStream");
      // The stream variant answers from the same replaced URL, opened through
      // ResourceUtil.asRawInputStream.
      m.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1)) {" +
          "    URL url = integration.findResource($0, $1);" +
          "    return ResourceUtil.asRawInputStream(url);" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // this method may be absent
    }

    // part of the ClassResourceSource implementation
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(findResource(name));" +
        "}", ctClass));

    // initialize resource thread local
    ctClass.addField(CtField.make("private final ThreadLocal lastClassLoadedFromFile = new ThreadLocal();", ctClass));
    // classLoadedFromFile receives the File a class was read from. Keeping it per thread lets the
    // getClassBytes wrapper below learn which file supplied the bytes.
    ctClass.getDeclaredMethod("classLoadedFromFile").insertAfter("lastClassLoadedFromFile.set($1);");

    CtMethod m;
    // localFindClass is preferred, with findClass(String, boolean) as the fallback.
    try {
      m = ctClass.getDeclaredMethod("localFindClass");
    } catch (NotFoundException e) {
      m = ctClass.getDeclaredMethod("findClass", pool.get(new String[] {String.class.getName(), boolean.class.getName()}));
    }

    // records the file each class was loaded from as its class resource
    m.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("getClassBytes".equals(m.getMethodName())) {
          // The thread local is cleared before and after each call, so a file from an earlier
          // lookup on the same thread is never credited to this class. Example: loading
          // com.foo.Bar with lastFile /x/Bar.class records that file's URL directly, while
          // lastFile /x/lib.jar records a URL for the entry com/foo/Bar.class inside it. Nothing
          // is recorded when the bytes are null.
          m.replace("{" +
              "  lastClassLoadedFromFile.set(null);" +
              "  $_ = $proceed($$);" +
              "  File lastFile = (File) lastClassLoadedFromFile.get();" +
              "  if ($_ != null && lastFile != null) {" +
              "    if (lastFile.getPath().endsWith(\".class\")) {" +
              "      IntegrationFactory.getInstance().recordClassResource(this, $1, ResourceUtil.makeURL(lastFile));" +
              "    } else {" +
              "      IntegrationFactory.getInstance().recordClassResource(this, $1, ResourceUtil.makeURL(lastFile, $1.replace('.', '/') + \".class\"));" +
              "    }" +
              "    lastClassLoadedFromFile.set(null);" +
              "  }" +
              "}");
        }
      }
    });
  }

  /**
   * Prefers the findResources(String, Vector) form, which fills the supplied Vector. For a
   * replaced name it copies the integration's enumeration into the Vector and returns early.
   * getLocalResources is written to match whichever form exists, and when neither exists nothing
   * is inserted or added.
   */
  private void processMultipleResourceFinding(ClassPool pool, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod m = ctClass.getDeclaredMethod("findResources", pool.get(new String[] {String.class.getName(), Vector.class.getName()}));
      m.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1)) {" +
          "    for (Enumeration en = integration.findResources($0, $1); en.hasMoreElements() ;)" +
          "      $2.add(en.nextElement());" +
          "    return;" +
          "  }" +
          "}");

      // part of the ClassResourceSource implementation
      ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
          "  Vector result = new Vector();" +
          "  findResources(name, result);" +
          "  return ResourceUtil.asResources(result);" +
          "}", ctClass));
    } catch (NotFoundException e) {
      // fall back to the single-argument findResources
      try {
        // The single-argument form returns the integration's Enumeration directly for replaced
        // names.
        CtMethod m = ctClass.getDeclaredMethod("findResources", pool.get(new String[] {String.class.getName()}));
        m.insertBefore("{" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, $1))" +
            "    return integration.findResources($0, $1);" +
            "}");

        // part of the ClassResourceSource implementation
        ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil.asResources(findResources(name));" +
            "}", ctClass));
      } catch (NotFoundException x) {
        // this method may be absent
      }
    }
  }

  private void processClassPath(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("getClassPath");
    // Runs after getClassPath and puts the integration's URLs, turned into a class path string, in
    // front of the value the method computed.
    m.insertAfter("{" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  URL[] urls = integration.getRebelURLs($0, false);" +
        "  String cp = ResourceUtil.toClassPath(urls);" +
        "  $_ = ResourceUtil.concatClassPath(cp, $_);" +
        "}");
  }

  /**
   * CEI+ only. The __monitor thread local is TRUE while _defineClass runs and is cleared at the
   * start of each findClass or localFindClass call. This lets process tell whether it is being
   * called from inside _defineClass on the current thread.
   */
  private void implementClassBytecodeProcessor(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(new CtField(pool.get(ThreadLocal.class.getName()), "__monitor", ctClass), "new " + ThreadLocal.class.getName() + "()");

    try {
      CtMethod m = ctClass.getDeclaredMethod("findClass", new CtClass[] {pool.get(String.class.getName()), CtClass.booleanType});
      m.insertBefore("{" +
          "  __monitor.set(null);" +
          "}");
    } catch (NotFoundException e) {
      // this method may be absent
    }

    try {
      CtMethod m = ctClass.getDeclaredMethod("localFindClass");
      m.insertBefore("{" +
          "  __monitor.set(null);" +
          "}");
    } catch (NotFoundException e) {
      // this method may be absent
    }

    CtMethod m = ctClass.getDeclaredMethod("_defineClass");
    m.insertBefore("{" +
        "  __monitor.set(Boolean.TRUE);" +
        "}");

    m = ctClass.getDeclaredMethod("_defineClass");
    // Passing true makes the clearing code a finally block, so __monitor is reset even when
    // _defineClass throws.
    m.insertAfter("{" +
        "  __monitor.set(null);" +
        "}", true);

    // When plugins are registered and the thread is not inside _defineClass, the bytecode passes
    // through each plugin in list order, each one receiving the previous one's output. With
    // plugins A then B, the result is B(A(bytes)). Otherwise the bytes are returned unchanged. The
    // CodeSource has no location and no certificates.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if ($0.preDefinePlugins.size() > 0 && __monitor.get() == null) {" +
        "    java.security.CodeSource cs = new java.security.CodeSource(null, (java.security.cert.Certificate[]) null);" +
        "    for (int j = 0; j < $0.preDefinePlugins.size(); ++j) {" +
        "      com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin plugin =" +
        "        (com.ibm.websphere.classloader.ClassLoaderInstancePreDefinePlugin) $0.preDefinePlugins.get(j);" +
        "      bytecode = plugin.transformClass(classname, bytecode, cs, $0);" +
        "    }" +
        "  }" +
        "  return bytecode;" +
        "}", ctClass));

    m = ctClass.getDeclaredMethod("addPreDefinePlugin");
    // When the WebSphere logger is enabled, logs each added plugin with identity strings of the
    // plugin and this loader.
    m.insertBefore("Logger log = LoggerFactory.getLogger(\"WebSphere\");" +
        "if (log.isEnabled())" +
        "  log.log(\"new predefined plugin \" + MiscUtil.identityToString($1) + \" for \" +  MiscUtil.identityToString($0));");
  }

  /**
   * Checks only fields declared by this class, not inherited ones.
   */
  private boolean hasField(CtClass ctClass, String fieldName) {
    return JavassistUtil.hasDeclaredField(ctClass, fieldName);
  }

}
