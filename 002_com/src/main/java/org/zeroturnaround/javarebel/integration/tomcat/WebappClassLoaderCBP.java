/*
 * Rewrites a web application class loader class from the bundled Javassist pool while that class
 * is being loaded, so the loader cooperates with the reloading integration. `process` leaves any
 * class without `findLoadedClass0` untouched. For the rest it adds a logger and then patches the
 * class in a fixed order: lifecycle registration, repository reinitialization, class bytecode
 * processors, then class and resource lookup. Resource lookup takes one of two paths, depending on
 * whether a `findResourceInternal` method exists. Several patches share fields and thread-locals
 * that earlier steps add, and two extra patches apply only when the test-hacks setting is on.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class WebappClassLoaderCBP extends StandardClassLoaderCBP {
  
  /**
   * Read once, when this processor class is initialized, so changing the setting later has no
   * effect on classes patched afterwards.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Classes lacking this method are only logged and returned unchanged, so none of the patches
    // below are applied to them.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "findLoadedClass0")) {
      LoggerFactory.getInstance().info("{} skipped by {}", ctClass.getName(), getClass());
      // bail out if not tomcat
      return;
    }
    
    // These imports let the injected source strings below use short names such as
    // `IntegrationFactory`, `Map`, `URL`, `InputStream` and `Manifest`; without them the injected
    // code would fail to compile.
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("java.util");
    pool.importPackage("java.util.jar.Manifest");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    // `ExpiringFifoCache` is named without an import in this file, so it resolves from this
    // processor's own package; the injected code needs its full name imported into the pool.
    pool.importPackage(ExpiringFifoCache.class.getName());
    // Added first because `jrlog` is referenced by code injected in the later steps and in the
    // test hacks.
    ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"WebappClassLoader\");", ctClass));
    
    // `processBytecodeProcessors` must run before `processFinders`, because
    // `transformClassesInFindClassInternal` injects calls to the `doProcess` method that only the
    // bytecode processor step adds.
    processStart(pool, ctClass);
    processStop(ctClass);
    processReinit(pool, ctClass);
    processBytecodeProcessors(pool, ctClass);
    processFinders(pool, ctClass);
    
    // Only for this one loader class in test mode, the original `clearReferencesJdbc` body is kept
    // under a new name. The original method is then reduced to a call that swallows any
    // `LinkageError`.
    if (TEST_MODE && "org.glassfish.web.loader.WebappClassLoader".equals(ctClass.getName())) {
      CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "clearReferencesJdbc");
      if (m != null) {
        ctClass.addMethod(CtNewMethod.copy(m, "__clearReferencesJdbc", ctClass, null));
        m.setBody(
          "{" +
          "  try {" +
          "    __clearReferencesJdbc();" +
          "  }" +
          "  catch (LinkageError e) {" +
          "  }" +
          "}"
        );
      }
    }
    
    // In test mode, any resource lookup on a loader whose state is not available logs an error
    // with a fresh stack trace. The message includes the searched name (`$1`) and the identity of
    // the loader (`$0`).
    if (TEST_MODE) {
      CtMethod cfsrl = JavassistUtil.getDeclaredMethod(ctClass, "checkStateForResourceLoading");
      if (cfsrl != null) {
        cfsrl.insertBefore(
            "if (!this.state.isAvailable()) {" +
            "  jrlog.error(\"Searched for: \" + $1 + \" in a dead classloader: \" + MiscUtil.identityToString($0), new RuntimeException());" +
            "}"
        );
      }
    }
  }
  
  /**
   * `start` is required; a missing method throws `NotFoundException` out of `process`.
   * Registration runs after `start` returns normally, so a failed start registers nothing.
   */
  private void processStart(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("start");
    m.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
  }
  
  /**
   * `stop` is optional. Unregistration is placed before the original body so it happens even if
   * the original stop code later throws.
   */
  private void processStop(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod m = ctClass.getDeclaredMethod("stop");
      m.insertBefore("{" +
      "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
      "}");
    }
    catch (NotFoundException e) {
      // no stop method, nothing to patch
    }
  }
  
  /**
   * Each of the three repository-adding methods is optional and patched independently.
   * Reinitialization runs before the original body adds the new location.
   */
  private void processReinit(ClassPool pool, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod addRepository1 = ctClass.getDeclaredMethod("addRepository", pool.get(new String[]{"java.net.URL"}));
      addRepository1.insertBefore("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    }
    catch (NotFoundException e) {
      // method not present, nothing to patch
    }

    try {
      CtMethod addRepository2 = ctClass.getDeclaredMethod("addRepository", pool.get(new String[]{"java.lang.String", "java.io.File"}));
      addRepository2.insertBefore("{" +
      "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
      "}");
    }
    catch (NotFoundException e) {
      // method not present, nothing to patch
    }

    try {
      CtMethod addJar = ctClass.getDeclaredMethod("addJar");
      addJar.insertBefore("{" +
      "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
      "}");
    }
    catch (NotFoundException e) {
      // method not present, nothing to patch
    }
  }
  
  /**
   * The lock used around the injected `findClass` prologue follows the loader's own `loadClass`:
   * the interned class name when `loadClass` calls `intern`, otherwise the loader instance.
   */
  private void processFinders(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String monitor = "$0";
    if (loadClassContainsIntern(pool, ctClass)) {
      monitor = "$1.intern()";
    }
    
    //------------------------------------------------------
    // method findClass
    
    String protectedBody =
            "  Class result = findLoadedClass($1);" +
            "  if (result != null)" +
            "    return result;" +
            "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  if (result != null)" +
            "    return result;";
    
    // The check-then-find sequence is wrapped in a `synchronized` block on the chosen monitor.
    String synchronizedBody = "  synchronized(" + monitor + ") {" + protectedBody + "  }";
    
    // `ClassLoader.getClassLoadingLock` returns the loader itself only when the loader is not
    // registered as parallel capable. Only then is the synchronized form used; parallel-capable
    // loaders run the prologue unlocked.
    String newBody =
            "if (this.getClassLoadingLock($1) == this) {" +
            "  " + synchronizedBody +
            "} else {" +
            "  " + protectedBody +
            "};";
    
    // `findClass(String)` must exist. The prologue returns an already loaded or a reloadable class
    // before the original body runs; only when both are null does the original lookup continue.
    CtMethod findClass = ctClass.getDeclaredMethod("findClass", pool.get(new String[]{String.class.getName()}));
    findClass.insertBefore("{" + newBody + "}");
    
    //------------------------------------------------------
    // method findResourceInternal
    
    patchWithFindResourceInternal(pool, ctClass);
    
    //------------------------------------------------------
    // method getClassLoaderResource
    
    patchWithGetClassLoaderResource(pool, ctClass);
    
    // `findResources(String)` is optional. When the integration reports the name as replaced, it
    // answers instead of the loader's own search.
    try {
      CtMethod findResources = ctClass.getDeclaredMethod("findResources", pool.get(new String[]{String.class.getName()}));
      findResources.insertBefore("{" +
              "  Integration integration = IntegrationFactory.getInstance();" +
              "  if (integration.isResourceReplaced($0, $1))" +
              "    return integration.findResources($0, $1);" +
              "}");
    }
    catch (NotFoundException e) {
      // method not present, nothing to patch
    }
    
    // Every `findResource` call inside `getResource` is wrapped: replaced names go to the
    // integration and all others proceed with the original arguments.
    CtMethod getResource = ctClass.getDeclaredMethod("getResource");
    getResource.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findResource".equals(m.getMethodName())) {
          m.replace("{" +
              "  Integration integration = IntegrationFactory.getInstance();" +
              "  if (integration.isResourceReplaced($0, $1))" +
              "    $_ = integration.findResource($0, $1);" +
              "  else" +
              "    $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }

  /**
   * Patches classloaders that have no findResourceInternal method.
   */
  private void patchWithGetClassLoaderResource(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // This path applies only to loaders with no `findResourceInternal`; the other path,
    // `patchWithFindResourceInternal`, covers the loaders that do have it.
    if (findResourceInternal(pool, ctClass) != null) {
      return;
    }

    // Caches the result of `getClassLoaderResource` by the path passed to it. The map is
    // synchronized because several threads may load classes through one loader.
    ctClass.addField(CtField.make("private final Map loaderResourceLookupCache = Collections.synchronizedMap(new HashMap());", ctClass));
    
    // The body of `trackLastModified` is emptied, so none of its original work runs after this
    // patch.
    CtMethod trackLM = ctClass.getDeclaredMethod("trackLastModified");
    trackLM.setBody("{}");

    // `jrName` holds the class name argument and `jrPath` the path of the current lookup. `jrPath`
    // is reset at entry so a lookup that never computes a path leaves it null.
    CtMethod findClassInternal = ctClass.getDeclaredMethod("findClassInternal");
    JavassistUtil.addLocalForParameter(findClassInternal, 1, "jrName");
    findClassInternal.addLocalVariable("jrPath", pool.get("java.lang.String"));
    findClassInternal.insertBefore("jrPath = null;");
    
    findClassInternal.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // A cache hit skips the real lookup. A stored null reads back as null, so that case
        // repeats the real lookup each time.
        if ("getClassLoaderResource".equals(m.getMethodName())) {
          m.replace(
              "$_ = (org.apache.catalina.WebResource)loaderResourceLookupCache.get($1);" +
              "if ($_ == null) {" +
              "  $_ = $proceed($$);" +
              "  loaderResourceLookupCache.put($1, $_);" +
              "}");
        }
        else if ("getContent".equals(m.getMethodName())) {
          // Each non-null class content is reported to the integration together with the class
          // name and the resource URL.
          m.replace(
              "$_ = $proceed($$);" +
              "if ($_ != null) {" +
              "  IntegrationFactory.getInstance().recordClassResource(this, jrName, $0.getURL(), $_);" +
              "}");
        }
        else if ("defineClass".equals(m.getMethodName())) {
          // Once a class has been defined from a looked-up resource, its cache entry is dropped by
          // `jrPath`; if `jrPath` is still null, nothing matching is removed.
          m.replace(
              "$_ = $proceed($$);" + 
              "loaderResourceLookupCache.remove(jrPath);");
        }
        else if ("binaryNameToPath".equals(m.getMethodName())) {
          // Captures the computed path so the `defineClass` step above can evict the right cache
          // entry.
          m.replace("$_ = $proceed($$);"
              + "jrPath = $_;");
        }
      }
    });
    
    // Carries a one-slot holder from `jrFindResourceAsStream` into `findResource` on the same
    // thread; outside that call it is null.
    ctClass.addField(CtField.make("private final ThreadLocal lookupResult = new ThreadLocal();", ctClass));
    CtMethod fr = ctClass.getDeclaredMethod("findResource", pool.get(new String[]{String.class.getName()}));
    // Replaced resources are answered by the integration before the loader's own search runs.
    fr.insertBefore("{" + 
      "  Integration integration = IntegrationFactory.getInstance();" + 
      "  if (integration.isResourceReplaced($0, $1))" + 
      "    return integration.findResource($0, $1);" + 
      "}");
    
    // The first receiver of an `exists()` call that returns true is stored in the holder. Later
    // matches leave it unchanged, and nothing is stored when no holder is set.
    fr.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("exists".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" + 
              "if ($_) {" + 
              "  Object[] holder = (Object[]) lookupResult.get();" + 
              "  if (holder != null && holder[0] == null)" + 
              "    holder[0] = $0;" + 
              "}");
        }
      }
    });
    
    // Sets a fresh holder, calls `findResource`, and prefers the captured resource's own stream
    // over opening the URL. The holder is cleared in `finally` so a later lookup on the same
    // thread does not see a stale capture.
    ctClass.addMethod(CtMethod.make("private InputStream jrFindResourceAsStream(String name) {" +
            "  Object[] holder = new Object[1];" +
            "  lookupResult.set(holder);" +
            "  try {" +
            "    URL result = findResource(name);" +
            "    if (holder[0] != null) {" +
            "      return ((org.apache.catalina.WebResource) holder[0]).getInputStream();" +
            "    }" +
            "    return result != null ? result.openStream() : null;" +
            "  }" +
            "  finally {" +
            "    lookupResult.set(null);" +
            "  }" +
            "}", ctClass));

    
    // `originalName` keeps the first argument so the replacement below can use it, since `$1`
    // there would refer to the replaced call's own argument.
    CtMethod getResourceAsStream = ctClass.getDeclaredMethod("getResourceAsStream");
    JavassistUtil.addLocalForParameter(getResourceAsStream, 1, "originalName");
    getResourceAsStream.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // When `jrFindResourceAsStream` finds a stream, it is returned at once. Otherwise the
        // original code receives an `EmptyResource`, which it treats as not found.
        if ("getClassLoaderResource".equals(m.getMethodName())) {
          m.replace("InputStream stream = jrFindResourceAsStream(originalName);" +
              "if (stream != null)" +
              "  return stream;" +
              "$_ = new org.apache.catalina.webresources.EmptyResource($0, originalName);");
        }
      }
    });

    // Clear the not found class resources cache on every request.
    
    if (JavassistUtil.hasDeclaredField(ctClass, "notFoundClassResources")) {
      // Making the loader a request listener lets the integration call `rawRequest` on each
      // request. That call empties `notFoundClassResources` and returns false.
      ctClass.addInterface(pool.get(RequestListener.class.getName()));

      ctClass.addMethod(CtNewMethod.make(
          "public boolean rawRequest(Object context, Object request, Object response) {" +
          "  notFoundClassResources.clear();" +
          "  return false;" +
          "}", ctClass));
      
      ctClass.addMethod(CtNewMethod.make(
          "public int priority() {" +
          "  return ClassEventListener.PRIORITY_CORE;" + 
          "}", ctClass));

      // Only constructors that call `super` register, so constructors that delegate with
      // `this(...)` do not register the instance a second time. The listener is passed through
      // `WeakUtil.weakRL`.
      for (CtConstructor c : ctClass.getConstructors()) {
        if (c.callsSuper()) {
          c.insertAfter("RequestIntegrationFactory.getInstance().addRequestListener(" + WeakUtil.class.getName() + ".weakRL($0));");
        }
      }
    }
    
  }

  /**
   * Patches classloaders that resolve resources through findResourceInternal.
   */
  private void patchWithFindResourceInternal(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Returns without changes when neither `findResourceInternal` signature exists.
    CtMethod fri = findResourceInternal(pool, ctClass);
    if (fri == null) {
      return;
    }

    CtClass[] parameterTypes = fri.getParameterTypes();
    String privilegedFindResourceName = ctClass.getName() + "$PrivilegedFindResourceByName";
    // The manifest handling is enabled only when three conditions hold: the last parameter is
    // `boolean`, the nested `PrivilegedFindResourceByName` class exists, and that class declares
    // `manifestRequired`.
    boolean manifestNeeded = parameterTypes[parameterTypes.length - 1].getName().equals(Boolean.TYPE.getName())
      && JavassistUtil.hasClass(pool, privilegedFindResourceName)
      && JavassistUtil.hasDeclaredField(pool.get(privilegedFindResourceName), "manifestRequired");
    
    // A one-element array lets the anonymous editor below report whether it removed a `transform`
    // call.
    final boolean[] transform = new boolean[]{false};
    final boolean has_loaderDir = JavassistUtil.hasDeclaredField(ctClass, "loaderDir");

    // The key is unique per loader instance through `identityHashCode`. `MonitorUtil` uses it to
    // mark when `jrFindResourceAsStream` is running on the current thread.
    ctClass.addField(CtField.make("private final String BINARY_CONTENT_KEY = \"binaryContent\" + System.identityHashCode(this);", ctClass));
    ctClass.addField(CtField.make("private final ThreadLocal lookupResult = new ThreadLocal();", ctClass));
    if (manifestNeeded) {
      ctClass.addField(CtField.make("private final ThreadLocal manifestRequiredLocal = new ThreadLocal();", ctClass));
    }
    // Maps the first argument of `findResourceInternal` to the code base of the entry found for
    // it; `fixGlassfishResourcePaths` reads it back.
    ctClass.addField(CtField.make("private final Map codeBaseCache = Collections.synchronizedMap(new HashMap());", ctClass));
    
    // Holds resource entries keyed by the path argument; the injected prologue reads and fills it.
    ctClass.addField(CtField.make("private final ExpiringFifoCache lru = new ExpiringFifoCache();", ctClass));
    
    // Strips one leading slash from the path and ignores the name argument, e.g. "/META-INF/x.xml"
    // becomes "META-INF/x.xml".
    ctClass.addMethod(CtMethod.make(
        "private String jrResourceName(String name, String path) {" + 
        "  if (path.startsWith(\"/\"))" +
        "    return path.substring(1);" + 
        "  return path;" + 
        "}", ctClass));

    
    CtClass resourceEntry = resourceEntryClassName(pool);
    final String resourceEntryName = resourceEntry.getName();
    // The loader's entry map field is named `resourceEntryCache` when it exists, otherwise
    // `resourceEntries`.
    final String resourceEntriesName = JavassistUtil.hasDeclaredField(ctClass, "resourceEntryCache") ? "resourceEntryCache": "resourceEntries";

    fri.instrument(new ExprEditor() {
      int startsWithCount = 0;
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // Only the first `startsWith` call is widened, because the counter is incremented on every
        // match. It also yields true while the binary-content monitor is active or when the
        // receiver ends in ".class".
        if ("startsWith".equals(methodName) && startsWithCount++ == 0) {
          m.replace("$_ = $proceed($$) || MonitorUtil.isActive(BINARY_CONTENT_KEY) || $0.endsWith(\".class\");");
        }
        else if ("containsKey".equals(methodName)) {
          // Every `containsKey` and `contains` call in the method yields false, so the original
          // body never takes its already-present branches.
          m.replace("$_ = false;");
        }
        else if ("contains".equals(methodName)) {
          m.replace("$_ = false;");
        }
        else if ("put".equals(methodName) || "putIfAbsent".equals(methodName)) {
          // No `put` or `putIfAbsent` call stores anything. A value meant for the entry map is
          // handed to the thread's holder, if one is set and still empty, and the call yields
          // null.
          m.replace("if ($0 == " + resourceEntriesName + ") {" +
                    "  Object[] nativeResultHolder = (Object[]) lookupResult.get();" +
                    "  if (nativeResultHolder != null && nativeResultHolder[0] == null)" + 
                    "    nativeResultHolder[0] = $2;" + 
                    "}" + 
                    "$_ = null;");
        }
        else if ("transform".equals(methodName)) {
          // Each `transform` call is removed, and the flag triggers
          // `transformClassesInFindClassInternal` at the end.
          m.replace("$_ = null;");
          transform[0] = true;
        }
      }
    });
    
    implementJrUseCachedEntry(ctClass, manifestNeeded, resourceEntryName);

    boolean hasCodebase = JavassistUtil.hasDeclaredField(resourceEntry, "codeBase");
    // Class-file paths count as needing binaries when the loader is recognised by any of four
    // conditions: a removed transform call, a package starting with `org.glassfish`, enabled
    // manifest handling, or the simple name `WebappClassLoader`.
    boolean loaderResolveNeedsClassCheck = transform[0] || ctClass.getPackageName().startsWith("org.glassfish") || manifestNeeded || "WebappClassLoader".equals(ctClass.getSimpleName());
    
    String newResourceEntry;
    // With a `(URL, URL)` constructor, the first argument is the code base and the second the
    // source. For a jar URL, the code base is the jar file's own URL; otherwise both are the same
    // URL.
    if (JavassistUtil.hasDeclaredConstructor(resourceEntry, URL.class.getName(), URL.class.getName())) {
      newResourceEntry = "private " + resourceEntryName + " jrNewResourceEntry(URL result) {" +
              "  return new " + resourceEntryName + "(ResourceUtils.isJarURL(result) ? ResourceUtils.extractJarFileURL(result) : result, result);" +
              "}";
      
    } else {
      // Without that constructor, the entry is built empty and `source` is set. `codeBase` is set
      // only when the entry class declares it.
      newResourceEntry = "private " + resourceEntryName + " jrNewResourceEntry(URL result) {" +
          "  " + resourceEntryName + " entry = new " +resourceEntryName + "();" +
          "  entry.source = result;" +
          (hasCodebase ? 
              "entry.codeBase = ResourceUtils.isJarURL(result) ? ResourceUtils.extractJarFileURL(result) : result;" 
              : "") +
          "  return entry;" +
          "}";
    }
    ctClass.addMethod(CtNewMethod.make(newResourceEntry, ctClass));

    // For example, "/META-INF/services/x" always needs binaries, and "/a/B.class" needs them only
    // when the class check is enabled.
    String needsBinariesCheck =
        "$2.startsWith(\"/META-INF/services/\") || " +
        (loaderResolveNeedsClassCheck ? "$2.endsWith(\".class\") ||" : "") +
        "MonitorUtil.isActive(BINARY_CONTENT_KEY)";

    // The prologue reuses a usable cached entry first. For replaced resources it looks the name up
    // through the integration and takes the entry captured by a `put` during that lookup, or
    // builds one from the URL. It reads the bytes as a fallback when needed, returning null if
    // reading fails, and caches the entry. For other names it merges the thread's manifest flag
    // into `$3` and falls through to the original body.
    fri.insertBefore("{" +
        "  boolean needsBinaries = " + needsBinariesCheck + ";" +
        "  " + resourceEntryName + " cached = (" + resourceEntryName + ") lru.get($2);" +
        "  if (jrUseCachedEntry(cached, needsBinaries" + (manifestNeeded ? ", $3" : "") + ")) {" +
        "    return cached;" +
        "  }" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $2)) {" +
        "    Object[] nativeResultHolder = new Object[1];" + 
        "    lookupResult.set(nativeResultHolder);" + 
        (manifestNeeded ? "manifestRequiredLocal.set(new Boolean($3));" : "") +
        "    URL result;" +
        "    try {" + 
        "      result = integration.findResource($0, jrResourceName($1, $2));" +
        "      if (result == null)" +
        "        return null;" +
        "    } finally {" + 
        "      lookupResult.set(null);" +
        "      " + (manifestNeeded ? "manifestRequiredLocal.set(null);" : "") +
        "    }" +
        "    " + resourceEntryName + " entry = (" + resourceEntryName + ") nativeResultHolder[0];" + 
        "    if (entry == null) {" +
        "      entry = jrNewResourceEntry(result);" +
        "    } else {" +
        (hasCodebase && has_loaderDir
            ? "codeBaseCache.put($1, entry.codeBase);"
            : "")
        +
        "    }" +
        "    if (needsBinaries && entry.binaryContent == null) {" +
        "      StopWatch sw = jrlog.createStopWatch(\"WebappClassLoader#getBytesFallback\");" +
        "      try {" +
        "        jrlog.trace(\"Reading fallback for {}\", $2);" +
        "        entry.binaryContent = ResourceUtil.asResource(result).getBytes();" +
        "      }" +
        "      catch (Exception e) {" +
        "        jrlog.error(\"Reading resource failed \" + result);" +
        "        return null;" +
        "      }" +
        "      finally {" +
        "        sw.stop();" +
        "      }" +
        "    }" +
        "    lru.set($2, entry);" + 
        "    return entry;" +
        "  }" +
        "  else {" +
        (manifestNeeded ? "" +
        "    Boolean isManifestRequired = (Boolean) manifestRequiredLocal.get();" + 
        "    if (isManifestRequired != null) {" + 
        "      $3 |= isManifestRequired.booleanValue();" + 
        "    }" : "") +
        "  }" +        
        "}");
    
    // `jrFindResourceAsStream` starts as a copy of `findResource(String)`. The inserted code opens
    // the found URL, and the descriptor is rewritten so the method declares an `InputStream`
    // result.
    CtMethod findResourceAsStream = CtNewMethod.copy(ctClass.getDeclaredMethod("findResource", pool.get(new String[]{String.class.getName()})), "jrFindResourceAsStream", ctClass, null);
    ctClass.addMethod(findResourceAsStream);    
    findResourceAsStream.insertAfter(
        "$_ = (InputStream) ($_ == null ? null : $_.openStream());");
    // returns java.io.InputStream instead of java.net.URL
    findResourceAsStream.getMethodInfo2().setDescriptor("(Ljava/lang/String;)Ljava/io/InputStream;");
    // When the looked-up entry already holds bytes, they are returned as a byte stream and the URL
    // is never opened.
    findResourceAsStream.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findResourceInternal".equals(m.getMethodName()) || "doPrivileged".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
              resourceEntryName + " result = (" + resourceEntryName + ") $_;" +
              "if (result != null && result.binaryContent != null) {" +
              "  return new ByteArrayInputStream(result.binaryContent);" +
              "}");
        }
      }
    });
    // The monitor key is entered at method entry. Exit is inserted as a `finally`, so it also runs
    // when the method throws, and `needsBinaries` is true only within this call.
    findResourceAsStream.insertBefore("MonitorUtil.enter(BINARY_CONTENT_KEY);");
    findResourceAsStream.insertAfter("MonitorUtil.exit(BINARY_CONTENT_KEY);", true);
    
    // In `getResourceAsStream`, the loaded-resource cache lookup always yields null. A
    // `findResource` call is first tried through `jrFindResourceAsStream`, and a non-null stream
    // is returned at once.
    CtMethod getResourceAsStream = ctClass.getDeclaredMethod("getResourceAsStream");
    getResourceAsStream.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findLoadedResource".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        } else if ("findResource".equals(m.getMethodName())) {
          m.replace("$_ = null;" +
                    "InputStream stream = jrFindResourceAsStream($1);" +
                    "if (stream != null)" +
                    "  return stream;");
        }
      }
    });
    
    // The code base rewrite is applied only to loaders that declare `loaderDir`, matching the
    // condition under which `codeBaseCache` is filled.
    if (has_loaderDir) {
      fixGlassfishResourcePaths(pool, ctClass);
    }

    if (transform[0]) {
      transformClassesInFindClassInternal(pool, ctClass);
    }
  }

  private void implementJrUseCachedEntry(CtClass ctClass, boolean manifestNeeded, final String resourceEntryName) throws CannotCompileException {
    // A cached entry is usable when it exists and either no binaries are needed or its bytes are
    // already loaded.
    ctClass.addMethod(CtNewMethod.make("private boolean jrUseCachedEntry(" + resourceEntryName + " cachedEntry, boolean needsBinaries) {" +
        "  return cachedEntry != null && (!needsBinaries || cachedEntry.binaryContent != null);" +
        "}", ctClass));
    
    if (manifestNeeded) {
      // When the class declares `MANIFEST_UNKNOWN`, that sentinel counts as no manifest.
      if (JavassistUtil.hasDeclaredField(ctClass, "MANIFEST_UNKNOWN")) {
        ctClass.addMethod(CtNewMethod.make("private boolean jrHasManifest(Manifest manifest) {" +
            "  return manifest != null && manifest != MANIFEST_UNKNOWN;" +
            "}", ctClass));
      } else {
        ctClass.addMethod(CtNewMethod.make("private boolean jrHasManifest(Manifest manifest) {" +
            "  return manifest != null;" +
            "}", ctClass));
      }
        
      // This overload adds the manifest requirement on top of the two-argument rule; the prologue
      // calls it only when manifest handling is enabled.
      ctClass.addMethod(CtNewMethod.make("private boolean jrUseCachedEntry(" + resourceEntryName + " cachedEntry, boolean needsBinaries, boolean needManifest) {" +
          "  return jrUseCachedEntry(cachedEntry, needsBinaries) && (!needManifest || jrHasManifest(cachedEntry.manifest));" +
          "}", ctClass));
    }
  }

  /**
   * The injected `doProcess` call compiles only if `processBytecodeProcessors` has added that
   * method. The method is added only when the loader declares `byteCodePreprocessors` or
   * `transformers`.
   */
  private void transformClassesInFindClassInternal(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    final String resourceEntryName = resourceEntryClassName(pool).getName();

    
    CtMethod m = ctClass.getDeclaredMethod("findClassInternal");
    // `className` keeps the class name argument. Entries returned with bytes get those bytes run
    // through `doProcess` in place of the removed `transform` calls.
    JavassistUtil.addLocalForParameter(m, 1, "className");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findResourceInternal".equals(m.getMethodName()) || "doPrivileged".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
              resourceEntryName + " e = (" + resourceEntryName + ") $_;" +
              "if (e != null && e.binaryContent != null) {" +
              "  e.binaryContent = doProcess(this, className, e.binaryContent);" +
              "}");
        }
      }
    });
  }
  
  /**
   * Every read of `codeBase` in `getResource` is redirected to `codeBaseCache` by resource name. A
   * name never cached reads as null.
   */
  private void fixGlassfishResourcePaths(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod getResource = getResourceMethod(pool, ctClass);
    JavassistUtil.addLocalForParameter(getResource, 1, "resourceName");
    getResource.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("codeBase".equals(f.getFieldName()) && f.isReader()) {
          f.replace("$_ = (URL) codeBaseCache.get(resourceName);");
        }
      };
    });
  }

  /**
   * Prefers `getResource(String, boolean)` and falls back to `getResource(String)`; if neither
   * exists, the second `NotFoundException` propagates.
   */
  private CtMethod getResourceMethod(ClassPool pool, CtClass ctClass) throws NotFoundException {
    try {
      return ctClass.getDeclaredMethod("getResource", pool.get(new String[]{
          String.class.getName(),
          boolean.class.getName(),
      }));
    } catch (NotFoundException e) {
      return ctClass.getDeclaredMethod("getResource", pool.get(new String[]{
          String.class.getName(),
      }));
    }
  }

  /**
   * The candidates are tried in the order listed, and the first that exists in the pool is used.
   */
  private CtClass resourceEntryClassName(ClassPool pool) {
    return JavassistUtil.getFirstExistingClass(
        pool,
        "org.apache.catalina.loader.ResourceEntry",
        "org.glassfish.web.loader.ResourceEntry",
        "org.glassfish.api.deployment.ResourceEntry");
  }

  /**
   * The editor only inspects calls and replaces nothing, so `loadClass` is scanned but left
   * unchanged. `loadClass(String, boolean)` must exist, or `NotFoundException` propagates.
   */
  private boolean loadClassContainsIntern(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("loadClass", new CtClass[]{pool.get(String.class.getName()), CtClass.booleanType});
    final boolean[] containsIntern = new boolean[1];
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("intern".equals(m.getMethodName())) {
          containsIntern[0] = true;
        }
      }
    });
    return containsIntern[0];
  }

  /**
   * The three-argument signature is tried before the two-argument one. Null, not an exception,
   * signals that neither exists.
   */
  private CtMethod findResourceInternal(ClassPool pool, CtClass ctClass) throws NotFoundException {
    try {
      return ctClass.getDeclaredMethod("findResourceInternal", pool.get(new String[]{
          String.class.getName(),
          String.class.getName(),
          boolean.class.getName(),
      }));
    } catch (NotFoundException e1) {
      try {
        return ctClass.getDeclaredMethod("findResourceInternal", pool.get(new String[]{
            String.class.getName(),
            String.class.getName(),
        }));
      }
      catch (NotFoundException ex) {
        return null;
      }
    }
  }
  
  // ClassBytecodeProcessor handling

  private void processBytecodeProcessors(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Both checks are independent, so the loader is patched for whichever of the two field names
    // it declares.
    if (JavassistUtil.hasDeclaredField(ctClass, "byteCodePreprocessors")) { // glassfish
      addGlassfishBytecodeProcessorsCode(pool, ctClass);
    }
    
    if (JavassistUtil.hasDeclaredField(ctClass, "transformers")) { // tomcat
      addTomcatBytecodeProcessorsCode(pool, ctClass);
    }
  }
  
  /**
   * Every constructor registers the new loader as an integration processor, wrapped through
   * `WeakUtil.weakCBP`.
   */
  private void addCommonBytecodeProcessorsCode(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");
    }
    
    // The class name is saved to a local at entry because the `$1` inside the replaced calls
    // refers to those calls' own arguments. Each `defineClass` or `findClassInternal` call is
    // preceded by a monitor `enter`, and the `finally` exit runs on both normal and exceptional
    // return.
    CtMethod findClass = ctClass.getDeclaredMethod("findClass");        
    findClass.addLocalVariable("__className", pool.get(String.class.getName()));
    // save the classname into local variable
    findClass.insertBefore("{__className = $1;}");
    findClass.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName()) || "findClassInternal".equals(m.getMethodName())) {
          m.replace("{" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className); $_ = $proceed($$); }");
        }
      }
    });
    findClass.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);
  }
  
  /**
   * While the monitor marks this loader and class name as active, `process` returns the bytecode
   * unchanged instead of running the processors.
   */
  private String isActiveCheck() {
    return
      "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
      "    return bytecode;" +
      "  }";
  }
  
  private void addGlassfishBytecodeProcessorsCode(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Creates the preprocessor interface in the pool so the cast in the injected `doProcess`
    // compiles.
    CtClass preprocessor = pool.makeInterface("com.sun.appserv.BytecodePreprocessor");
    preprocessor.addMethod(CtNewMethod.make("public abstract byte[] preprocess(String className, byte[] classBytes);", preprocessor));

    ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    addCommonBytecodeProcessorsCode(pool, ctClass);
    
    // Each preprocessor receives the name with ".class" appended, e.g. "a.B" becomes "a.B.class".
    // A non-null result replaces the bytes for the next preprocessor, and an exception is logged
    // and skipped.
    ctClass.addMethod(CtNewMethod.make(
        "private byte[] doProcess(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (!this.byteCodePreprocessors.isEmpty()) { " +
        "    String resourceName = classname + \".class\";" + 
        "    for (Iterator i = this.byteCodePreprocessors.iterator(); i.hasNext(); ) { " +
        "      com.sun.appserv.BytecodePreprocessor preprocessor = (com.sun.appserv.BytecodePreprocessor)i.next(); " +
        "      try { " +
        "        byte[] bytecodeResult = preprocessor.preprocess(resourceName, bytecode); " +
        "        if (bytecodeResult != null) bytecode = bytecodeResult; " +
        "      } catch (Exception e) {" +
        "        jrlog.log(\"Error while processing class bytecode with \" + preprocessor);" +
        "        jrlog.error(e);" +
        "      } " +
        "    } " +
        "  } " +
        "  return bytecode; " +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        isActiveCheck() +
        "  return doProcess(cl, classname, bytecode); " +
        "}", ctClass));
  }
  
  private void addTomcatBytecodeProcessorsCode(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    addCommonBytecodeProcessorsCode(pool, ctClass);
    
    // Each transformer receives the slash form of the name, e.g. "a.b.C" becomes "a/b/C", with
    // null class and protection domain. Non-null results chain, and exceptions are logged and
    // skipped.
    ctClass.addMethod(CtNewMethod.make(
        "private byte[] doProcess(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (!this.transformers.isEmpty()) { " +
        "    String resourceName = classname.replace(\".\", \"/\");" + 
        "    for (Iterator i = this.transformers.iterator(); i.hasNext(); ) { " +
        "      java.lang.instrument.ClassFileTransformer preprocessor = (java.lang.instrument.ClassFileTransformer) i.next(); " +
        "      try { " +
        "        byte[] bytecodeResult = preprocessor.transform(cl, resourceName, null, null, bytecode); " +
        "        if (bytecodeResult != null) bytecode = bytecodeResult; " +
        "      } catch (Exception e) {" +
        "        jrlog.log(\"Error while processing class bytecode with \" + preprocessor);" +
        "        jrlog.error(e);" +
        "      } " +
        "    } " +
        "  } " +
        "  return bytecode; " +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        isActiveCheck() +
        "  return doProcess(cl, classname, bytecode);" + 
        "}", ctClass));
  }

  /**
   * `NEVER` makes the caching support rerun these patches for each loaded loader class instead of
   * reusing cached bytecode.
   */
  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.NEVER;
  }
}
