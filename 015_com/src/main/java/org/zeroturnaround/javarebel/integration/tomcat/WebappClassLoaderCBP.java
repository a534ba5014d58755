/*
 * Rewrites a web application class loader's bytecode with Javassist so that its class and resource
 * lookups go through the IntegrationFactory integration. process is the entry point: it checks the
 * loader shape, imports packages for the injected source, adds a logger, hooks start, stop and
 * repository changes, adds bytecode-processor support, then patches the class and resource
 * finders. Resource patching takes one of two paths, chosen by whether findResourceInternal is
 * declared: a ResourceEntry path with per-loader caches and thread-local holders, or a WebResource
 * path built around getClassLoaderResource. Later steps call members added by earlier ones (jrlog,
 * doProcess, lookupResult, codeBaseCache), so the order of steps in process matters.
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

/**
 * Class processor for web application loaders; its caching policy disables caching of the
 * processed bytes, so the patches below are applied again whenever the class is processed.
 */
public class WebappClassLoaderCBP extends StandardClassLoaderCBP {

  /**
   * Read once when the class initializes; when true, the extra patches at the end of process are
   * applied.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  /**
   * Patches the loader class in place; a NotFoundException or CannotCompileException from a
   * required member aborts the whole processing.
   */
  @Override
  public void process(final ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // A loader without a declared findLoadedClass0 is logged at info level and returned untouched,
    // so none of the later patches are attempted on it.
    if (!JavassistUtil.hasDeclaredMethod(cc, "findLoadedClass0")) {
      LoggerFactory.getInstance().info("{} skipped by {}", cc.getName(), getClass());
      return;
    }
    // These imports let the injected source strings use short names such as Map, URL, InputStream,
    // IntegrationFactory, Manifest and ExpiringFifoCache; they must be set before any of that
    // source is compiled.
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("java.util");
    pool.importPackage("java.util.jar.Manifest");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    pool.importPackage(ExpiringFifoCache.class.getName());

    // Added before the other patches because the injected doProcess bodies, the binary fallback
    // reader and the test-mode state check all refer to jrlog; compiling them without this field
    // would fail.
    cc.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"WebappClassLoader\");", cc));

    // Lifecycle hooks come first; processStart lets a missing start method abort processing, while
    // stop and the repository methods are optional.
    processStart(pool, cc);
    processStop(cc);
    processReinit(pool, cc);

    // Must run before processFinders, because transformClassesInFindClassInternal injects calls to
    // doProcess, which only exists once one of the bytecode-processor variants has been added.
    processBytecodeProcessors(pool, cc);
    processFinders(pool, cc);

    if (TEST_MODE) {
      // Only the loader class with exactly this name gets the JDBC and definePackage patches.
      if ("org.glassfish.web.loader.WebappClassLoader".equals(cc.getName())) {
        final CtMethod clearJdbcMethod = JavassistUtil.getDeclaredMethod(cc, "clearReferencesJdbc");
        if (clearJdbcMethod != null) {
          // The original body is copied to __clearReferencesJdbc before setBody replaces it, so
          // the new body can still run the original logic and swallow any LinkageError thrown
          // during cleanup.
          cc.addMethod(CtNewMethod.copy(clearJdbcMethod, "__clearReferencesJdbc", cc, null));
          clearJdbcMethod.setBody("{" +
                                  "  try {" +
                                  "    __clearReferencesJdbc();" +
                                  "  }" +
                                  "  catch (LinkageError e) {" +
                                  "  }" +
                                  "}");
        }
        if (!JavassistUtil.hasDeclaredField(cc, "packageLocks")) {
          // Without package locks, concurrent lookups may define the same package twice in findClassInternal
          fixGlassfishDefinePackageRace(cc);
        }
      }
    }
    if (TEST_MODE) {
      final CtMethod checkStateMethod = JavassistUtil.getDeclaredMethod(cc, "checkStateForResourceLoading");
      if (checkStateMethod != null) {
        // Inserted at the start, so a lookup on a loader whose state is not available is logged
        // with a fresh stack trace before the original check runs; $1 is the searched name and $0
        // the loader.
        checkStateMethod.insertBefore("if (!this.state.isAvailable()) {" +
                                      "  jrlog.error(\"Searched for: \" + $1 + \" in a dead classloader: \" + MiscUtil.identityToString($0), new RuntimeException());" +
                                      "}");
      }
    }
  }

  /**
   * Every definePackage call inside findClassInternal is wrapped; an IllegalArgumentException is
   * answered with the package already defined under that name, and rethrown only when getPackage
   * finds none. A loader without findClassInternal is left unchanged.
   */
  private void fixGlassfishDefinePackageRace(CtClass cc) throws CannotCompileException {
    CtMethod findClassMethod = JavassistUtil.getDeclaredMethod(cc, "findClassInternal");
    if (findClassMethod == null) return;

    findClassMethod.instrument(
        new ExprEditor() {
          public void edit(MethodCall call) throws CannotCompileException {
            if ("definePackage".equals(call.getMethodName())) {
              call.replace("try {  $_ = $proceed($$);" +
                           "} catch (IllegalArgumentException e) {" +
                           "  $_ = getPackage($1);" +
                           "  if ($_ == null) {" +
                           "    throw e;" +
                           "  }" +
                           "}");
            }
          }
        }
    );
  }

  /**
   * Runs after start completes, registering the loader together with a
   * FindResourceClassResourceSource that wraps it; unlike stop, a missing start method is not
   * caught and aborts processing.
   */
  private void processStart(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.getDeclaredMethod("start").insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
  }

  private void processStop(CtClass cc) throws CannotCompileException {
    try {
      // Unregisters before the original stop body runs, so the integration drops the loader before
      // its resources are released; a loader without stop is skipped.
      cc.getDeclaredMethod("stop").insertBefore("{" +
                                                "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
                                                "}");
    }
    catch (NotFoundException e) {
      // ignore
    }
  }

  /**
   * Each of addRepository(URL), addRepository(String, File) and addJar asks the integration to
   * reinitialize this loader before the original body changes the repositories; each is looked up
   * on its own, so a missing variant skips only that hook.
   */
  private void processReinit(ClassPool pool, CtClass cc) throws CannotCompileException {
    try {
      cc.getDeclaredMethod("addRepository", pool.get(new String[] { "java.net.URL" })).insertBefore("{" +
                                                                                                    "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
                                                                                                    "}");
    }
    catch (NotFoundException e) {
      // ignore
    }
    try {
      cc.getDeclaredMethod("addRepository", pool.get(new String[] { "java.lang.String", "java.io.File" })).insertBefore("{" +
                                                                                                                        "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
                                                                                                                        "}");
    }
    catch (NotFoundException e) {
      // ignore
    }
    try {
      // Looked up by name alone, so the first declared method named addJar is the one patched.
      cc.getDeclaredMethod("addJar").insertBefore("{" +
                                                  "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
                                                  "}");
    }
    catch (NotFoundException e) {
      // ignore
    }
  }

  /**
   * Adds the reloadable-class shortcut to findClass, patches the resource lookup path, redirects
   * replaced findResources calls and neutralizes antiJARLocking reads in getResource.
   */
  private void processFinders(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // The lock object matches what loadClass(String, boolean) uses: the interned class name when
    // that method calls intern anywhere, otherwise the loader itself.
    String sync = loadClassContainsIntern(pool, cc) ? "$1.intern()" : "$0";

    // findReloadableClass(this, name)
    String instr = "  Class result = findLoadedClass($1);" +
                   "  if (result != null)" +
                   "    return result;" +
                   "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                   "  if (result != null)" +
                   "    return result;";

    String syncInstr = "  synchronized(" + sync + ") {" + instr + "  }";
    // When getClassLoadingLock returns the loader itself the lookup runs inside synchronized on
    // the chosen lock; otherwise it runs without an extra lock. Either way an already loaded class
    // is returned first, then a reloadable class from the integration, and only when both are null
    // does the original findClass body continue.
    instr = "if (this.getClassLoadingLock($1) == this) {  " + syncInstr + "} else {  " + instr + "};";

    // findClass(String) must be declared by this class; otherwise NotFoundException ends
    // processing.
    CtMethod findClassMethod = cc.getDeclaredMethod("findClass", pool.get(new String[]{String.class.getName()}));
    findClassMethod.insertBefore("{" + instr + "}");

    // At most one of these two patches changes anything: the first acts only when
    // findResourceInternal exists, the second only when it does not.
    patchWithFindResourceInternal(pool, cc);
    patchWithGetClassLoaderResource(pool, cc);

    try {
      // For a resource the integration reports as replaced, the integration's enumeration is
      // returned instead of the loader's own; loaders without findResources are skipped.
      cc.getDeclaredMethod("findResources", pool.get(new String[]{String.class.getName()})).insertBefore(
          "{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResources($0, $1);" +
          "}");
    }
    catch (NotFoundException e) {
      // ignore
    }

    CtMethod getResourceMethod;
    getResourceMethod = cc.getDeclaredMethod("getResource");
    // getResource is taken by name alone, and every read of the antiJARLocking field inside it is
    // replaced by false, so that branch of the original code is never taken.
    getResourceMethod.instrument(new ExprEditor() {
      public void edit(FieldAccess access) throws CannotCompileException {
        if (access.isReader()) {
          if ("antiJARLocking".equals(access.getFieldName())) {
            access.replace("$_ = false;");
          }
        }
      }
    });
  }

  /**
   * A version used for loaders that do not have the findResourceInternal() method.
   */
  private void patchWithGetClassLoaderResource(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // Returns at once when findResourceInternal exists; that shape is handled by
    // patchWithFindResourceInternal.
    if (findResourceInternal(pool, cc) != null) return;
    
    // Maps a resource path to the WebResource returned by getClassLoaderResource; the map is
    // synchronized because class lookups may run on several threads.
    cc.addField(CtField.make("private final Map loaderResourceLookupCache = Collections.synchronizedMap(new HashMap());", cc));
    // trackLastModified gets an empty body, so resources found during class loading are not
    // recorded by the loader's own modification tracking.
    cc.getDeclaredMethod("trackLastModified").setBody("{}");
    
    CtMethod findClassInternalMethod = cc.getDeclaredMethod("findClassInternal");
    // The first parameter, the class name, is exposed to injected code as jrName; jrPath is
    // cleared on entry and later holds the path computed by binaryNameToPath.
    JavassistUtil.addLocalForParameter(findClassInternalMethod, 1, "jrName");
    findClassInternalMethod.addLocalVariable("jrPath", pool.get("java.lang.String"));
    findClassInternalMethod.insertBefore("jrPath = null;");
    findClassInternalMethod.instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("getClassLoaderResource".equals(call.getMethodName())) {
          // Only a cache miss calls the original getClassLoaderResource, whose result is then
          // stored; a stored null reads back as a miss, so a missing resource is looked up again
          // next time.
          call.replace("$_ = (org.apache.catalina.WebResource)loaderResourceLookupCache.get($1);" +
                       "if ($_ == null) {" +
                       "  $_ = $proceed($$);" +
                       "  loaderResourceLookupCache.put($1, $_);" +
                       "}");
        }
        else
        if ("getContent".equals(call.getMethodName())) {
          // When content bytes were read, they are recorded with the integration together with the
          // class name and the resource URL.
          call.replace("$_ = $proceed($$);" +
                       "if ($_ != null) {" +
                       "  IntegrationFactory.getInstance().recordClassResource(this, jrName, $0.getURL(), $_);" +
                       "}");
        }        
        else
        if ("defineClass".equals(call.getMethodName())) {
          // After the class is defined its path is removed from the lookup cache, so entries live
          // only between resource lookup and defineClass within one findClassInternal call.
          call.replace("$_ = $proceed($$);" +
                       "loaderResourceLookupCache.remove(jrPath);");
        }
        else
        if ("binaryNameToPath".equals(call.getMethodName())) {
          // Captures the computed path into jrPath so the defineClass replacement above knows
          // which cache key to remove.
          call.replace("$_ = $proceed($$);" +
                       "jrPath = $_;");
        }
      }
    });
    
    // The thread-local holds an Object[1] only while jrFindResourceAsStream runs; outside it
    // findResource sees null and captures nothing.
    cc.addField(CtField.make("private final ThreadLocal lookupResult = new ThreadLocal();", cc));
    CtMethod findResourceMethod = cc.getDeclaredMethod("findResource", pool.get(new String[]{String.class.getName()}));
    // A replaced resource is answered by the integration before the original lookup, so in that
    // case no WebResource gets captured.
    findResourceMethod.insertBefore("{" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (integration.isResourceReplaced($0, $1))" +
            "    return integration.findResource($0, $1);" +
            "}");
    findResourceMethod.instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("exists".equals(call.getMethodName())) {
          // The first WebResource whose exists() returns true is stored in the holder; later hits
          // leave holder[0] alone, so the captured resource is the first one found.
          call.replace("$_ = $proceed($$);" +
                       "if ($_) {" +
                       "  Object[] holder = (Object[]) lookupResult.get();" +
                       "  if (holder != null && holder[0] == null)" +
                       "    holder[0] = $0;" +
                       "}");
        }         
      }
    });

    // Sets a fresh holder, calls findResource, and streams directly from the captured WebResource
    // when one was found, otherwise opens the returned URL, or returns null for no URL; the
    // finally block clears the thread-local so later findResource calls on this thread capture
    // nothing.
    cc.addMethod(
      CtMethod.make("private InputStream jrFindResourceAsStream(String name) {" +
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
                    "}", cc)
    );

    CtMethod getResourceAsStreamMethod = cc.getDeclaredMethod("getResourceAsStream");
    // The requested name is kept in originalName so the replacement below can use it.
    JavassistUtil.addLocalForParameter(getResourceAsStreamMethod, 1, "originalName");
    getResourceAsStreamMethod.instrument(new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          if ("getClassLoaderResource".equals(call.getMethodName())) {
            // getResourceAsStream returns the stream from jrFindResourceAsStream when there is
            // one; otherwise the original code continues with an EmptyResource for that name in
            // place of the getClassLoaderResource result.
            call.replace("InputStream stream = jrFindResourceAsStream(originalName);" +
                         "if (stream != null)" +
                         "  return stream;" +
                         "$_ = new org.apache.catalina.webresources.EmptyResource($0, originalName);");
          }
        }
    });

    if (JavassistUtil.hasDeclaredField(cc, "notFoundClassResources")) {
      // Clear the cache of not found class resources on every request
      cc.addInterface(pool.get(RequestListener.class.getName()));
      // Clears the not-found cache and returns false on every raw request.
      cc.addMethod(CtNewMethod.make(
              "public boolean rawRequest(Object context, Object request, Object response) {" +
              "  notFoundClassResources.clear();" +
              "  return false;" +
              "}", cc));
      cc.addMethod(CtNewMethod.make(
              "public int priority() {" +
              "  return ClassEventListener.PRIORITY_CORE;" +
              "}", cc
      ));
      // Only constructors that call super get the registration, so a constructor chaining to
      // this(...) does not register the same instance twice; the listener is wrapped through
      // WeakUtil.weakRL.
      for (CtConstructor constructor : cc.getConstructors()) {
        if (constructor.callsSuper()) {
          constructor.insertAfter(
              "RequestIntegrationFactory.getInstance().addRequestListener(" + WeakUtil.class.getName() + ".weakRL($0));"
          );
        }
      }
    }
  }

  /**
   * Reroutes findResourceInternal through an LRU of ResourceEntry objects and the integration,
   * removes the native cache writes and transform calls, and builds jrFindResourceAsStream from
   * findResource; no-op when findResourceInternal is absent.
   */
  private void patchWithFindResourceInternal(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod method = findResourceInternal(pool, cc);
    if (null == method) return;

    CtClass[] parameterTypes = method.getParameterTypes();
    String privilegedClassName = cc.getName() + "$PrivilegedFindResourceByName";
    // True only when the last parameter is a boolean and the PrivilegedFindResourceByName inner
    // class exists with a manifestRequired field; in that case the injected code treats $3 as the
    // manifest-required flag.
    final boolean manifestRequired = parameterTypes[parameterTypes.length-1].getName().equals(boolean.class.getName()) &&
      JavassistUtil.hasClass(pool, privilegedClassName) &&
      JavassistUtil.hasDeclaredField(pool.get(privilegedClassName), "manifestRequired");

    // Array cell so the anonymous editor below can report whether it replaced a transform call.
    final boolean[] transformed = new boolean[] { false };
    final boolean hasLoaderDir = JavassistUtil.hasDeclaredField(cc, "loaderDir");

    // Per-loader key built from the identity hash; MonitorUtil uses it to mark that
    // jrFindResourceAsStream is running on this loader, which makes binary content required.
    cc.addField(CtField.make("private final String BINARY_CONTENT_KEY = \"binaryContent\" + System.identityHashCode(this);", cc));
    cc.addField(CtField.make("private final ThreadLocal lookupResult = new ThreadLocal();", cc));
    if (manifestRequired) {
      cc.addField(CtField.make("private final ThreadLocal manifestRequiredLocal = new ThreadLocal();", cc));
    }
    cc.addField(CtField.make("private final Map codeBaseCache = Collections.synchronizedMap(new HashMap());", cc));
    cc.addField(CtField.make("private final ExpiringFifoCache lru = new ExpiringFifoCache();", cc));
    // Drops one leading slash: a path of "/a/b.txt" becomes "a/b.txt", and "a/b.txt" stays as is.
    cc.addMethod(CtMethod.make(""
            + "private String jrResourceName(String name, String path) {"
            + "  if (path.startsWith(\"/\"))"
            + "    return path.substring(1);"
            + "  return path;"
            + "}", cc));

    CtClass entry = resourceEntryClassName(pool);
    final String entryName = entry.getName();
    final String entryCacheField;
    // The entry cache field is resourceEntryCache when declared, otherwise resourceEntries; put
    // calls are matched against it.
    if (JavassistUtil.hasDeclaredField(cc, "resourceEntryCache")) { entryCacheField = "resourceEntryCache"; } else { entryCacheField = "resourceEntries"; }
    final String content = "BINARY_CONTENT_KEY";

    method.instrument(new ExprEditor() {
      int startsWithCount = 0;

      public void edit(MethodCall call) throws CannotCompileException {
        String methodName = call.getMethodName();
        // Only the first startsWith call in the method is widened: it also passes when the binary
        // monitor is active or the receiver ends with ".class", so those lookups take the branch
        // the first check guards.
        if ("startsWith".equals(methodName) && startsWithCount++ == 0) {
          call.replace("$_ = $proceed($$) || MonitorUtil.isActive(" + content + ") || $0.endsWith(\".class\");");
        }
        else
        if ("containsKey".equals(methodName)) {
          // bypass the cache lookup
          call.replace("$_ = false;");
        }
        else
        if ("contains".equals(methodName)) {
          // Like containsKey, every contains call is forced to false.
          call.replace("$_ = false;");
        }
        else if ("put".equals(methodName) || "putIfAbsent".equals(methodName)) {
          // Every put or putIfAbsent is dropped and yields null, so the native cache stays empty;
          // when the target is the entry cache and a holder is set and still empty, the entry
          // being stored is captured for the prologue.
          call.replace("if ($0 == " + entryCacheField + ") {" +
                       "  Object[] nativeResultHolder = (Object[]) lookupResult.get();" +
                       "  if (nativeResultHolder != null && nativeResultHolder[0] == null)" +
                       "    nativeResultHolder[0] = $2;" +
                       "}" +
                       "$_ = null;");
        }
        else
        if ("transform".equals(methodName)) {
          // The transform result becomes null and the fact is recorded, so class bytes are instead
          // passed through doProcess in findClassInternal.
          call.replace("$_ = null;");
          transformed[0] = true;
        } 
      }
    });

    // Adds jrUseCachedEntry before the prologue below, whose compiled code calls it.
    implementJrUseCachedEntry(cc, manifestRequired, entryName);

    final boolean hasCodeBase = JavassistUtil.hasDeclaredField(entry, "codeBase");
    boolean jarFile = cc.getPackageName().startsWith("org.glassfish");
    // When true, paths ending in ".class" also count as needing binary content; GlassFish
    // packages, a manifest-required loader, a replaced transform call or a simple name of
    // WebappClassLoader switch it on.
    final boolean jrByteCode = transformed[0] || jarFile || manifestRequired || "WebappClassLoader".equals(cc.getSimpleName());
    if (JavassistUtil.hasDeclaredConstructor(entry, URL.class.getName(), URL.class.getName())) {
      // With a (URL, URL) constructor the entry gets a code base of the jar file URL for jar URLs,
      // else the URL itself, and the source URL.
      cc.addMethod(CtNewMethod.make(
              "private " + entryName + " jrNewResourceEntry(URL result) {" +
              "  return new " + entryName + "(ResourceUtils.isJarURL(result) ? ResourceUtils.extractJarFileURL(result) : result, result);" +
              "}", cc));
    }
    else {
      // Otherwise the entry is built with the no-argument constructor; source is set directly and
      // codeBase only when the entry class declares it.
      cc.addMethod(CtNewMethod.make(
              "private " + entryName + " jrNewResourceEntry(URL result) {" +
              "  " + entryName + " entry = new " + entryName + "();" +
              "  entry.source = result;" +
              (hasCodeBase ? "entry.codeBase = ResourceUtils.isJarURL(result) ? ResourceUtils.extractJarFileURL(result) : result;" : "") +
              "  return entry;" +
              "}", cc));
    }
    // Prologue: a usable LRU entry is returned at once. For a replaced resource, the integration's
    // URL is resolved with the holder set; a captured native entry is reused, also caching its
    // codeBase, else a new one is built. Missing binaries are read from the URL (a read error
    // returns null) and the entry is stored in the LRU. Example: "/META-INF/services/x" always
    // needs bytes. Otherwise the original body runs, with $3 OR-ed with any thread-local manifest
    // flag.
    method.insertBefore(""
            + "{  boolean needsBinaries ="
            + "       $2.startsWith(\"/META-INF/services/\") ||"
            + "       " + (jrByteCode ? "$2.endsWith(\".class\") ||" : "")
            + "      MonitorUtil.isActive(BINARY_CONTENT_KEY);"
            + "  " + entryName + " cached = (" + entryName + ") lru.get($2);"
            + "  if (jrUseCachedEntry(cached, needsBinaries" + (manifestRequired ? ", $3" : "") + ")) {"
            + "    return cached;"
            + "  }"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced($0, $2)) {"
            + "    Object[] nativeResultHolder = new Object[1];"
            + "    lookupResult.set(nativeResultHolder);"
            + "    " + (manifestRequired ? "manifestRequiredLocal.set(new Boolean($3));" : "")
            + "    URL result;"
            + "    try {"
            + "      result = integration.findResource($0, jrResourceName($1, $2));"
            + "      if (result == null)"
            + "        return null;"
            + "    } finally {"
            + "      lookupResult.set(null);"
            + "      " + (manifestRequired ? "manifestRequiredLocal.set(null);" : "")
            + "    }"
            + "    " + entryName + " entry = (" + entryName + ") nativeResultHolder[0];"
            + "    if (entry == null) {"
            + "      entry = jrNewResourceEntry(result);"
            + "    } else {" + (hasCodeBase && hasLoaderDir ? "codeBaseCache.put($1, entry.codeBase);" : "")
            + "    }"
            + "    if (needsBinaries && entry.binaryContent == null) {"
            + "      StopWatch sw = jrlog.createStopWatch(\"WebappClassLoader#getBytesFallback\");"
            + "      try {"
            + "        jrlog.trace(\"Reading fallback for {}\", $2);"
            + "        entry.binaryContent = ResourceUtil.asResource(result).getBytes();"
            + "      }"
            + "      catch (Exception e) {"
            + "        jrlog.error(\"Reading resource failed \" + result);"
            + "        return null;"
            + "      }"
            + "      finally {"
            + "        sw.stop();"
            + "      }"
            + "    }"
            + "    lru.set($2, entry);"
            + "    return entry;"
            + "  }"
            + "  else {"
            + (manifestRequired ? "    Boolean isManifestRequired = (Boolean) manifestRequiredLocal.get();"
               + "    if (isManifestRequired != null) {"
               + "      $3 |= isManifestRequired.booleanValue();"
               + "    }"
                              : "")
            + "  }"
            + "}"
    );
   
    // jrFindResourceAsStream starts as a copy of findResource(String); the URL result is turned
    // into an opened stream, or null, and the descriptor is then changed to return InputStream.
    final CtMethod jrStreamMethod = CtNewMethod.copy(cc.getDeclaredMethod("findResource", pool.get(new String[] { "java.lang.String" })), "jrFindResourceAsStream", cc, null);
    cc.addMethod(jrStreamMethod);
    jrStreamMethod.insertAfter("$_ = (InputStream) ($_ == null ? null : $_.openStream());");
    jrStreamMethod.getMethodInfo2().setDescriptor("(Ljava/lang/String;)Ljava/io/InputStream;");

    jrStreamMethod.instrument(
      new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          // After each findResourceInternal or doPrivileged call, an entry that already carries
          // binary content is returned as a ByteArrayInputStream without opening its URL.
          if ("findResourceInternal".equals(call.getMethodName()) || "doPrivileged".equals(call.getMethodName()))
            call.replace(
              "$_ = $proceed($$);" +
              entryName + " result = (" + entryName + ") $_;" +
              "if (result != null && result.binaryContent != null) {" +
              "  return new ByteArrayInputStream(result.binaryContent);" +
              "}"
            );
        }
      }
    );
    // The monitor is entered on entry and exited in a finally-style block, so it is released on
    // exceptions too; while active, the prologue requires binary content.
    jrStreamMethod.insertBefore("MonitorUtil.enter(" + content + ");");
    jrStreamMethod.insertAfter("MonitorUtil.exit(" + content + ");", true);


    cc.getDeclaredMethod("getResourceAsStream").instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("findLoadedResource".equals(call.getMethodName())) {
          call.replace("$_ = null;"); // findLoadedResource returns null
        }
        else
        if ("findResource".equals(call.getMethodName())) {
          // getResourceAsStream returns the stream from jrFindResourceAsStream when one exists;
          // otherwise the findResource result is null and the original code continues.
          call.replace("$_ = null;" +
                       "InputStream stream = jrFindResourceAsStream($1);" +
                       "if (stream != null)" +
                       "  return stream;");
        }
      }
    });
    // Only loaders with a loaderDir field get their codeBase reads redirected to codeBaseCache.
    if (hasLoaderDir) {
      fixGlassfishResourcePaths(pool, cc);
    }
    // Only needed when a transform call was removed from findResourceInternal.
    if (transformed[0]) {
      transformClassesInFindClassInternal(pool, cc);
    }
  }

  /**
   * jrUseCachedEntry accepts a non-null entry that has binary content whenever binaries are
   * needed; example: a cached entry with null binaryContent and needsBinaries true yields false,
   * so the full lookup runs again.
   */
  private void implementJrUseCachedEntry(CtClass cc, boolean manifestRequired, String entryName) throws CannotCompileException {
    //Does cached entry contains binary content in case it is required
    cc.addMethod(CtNewMethod.make(
            "private boolean jrUseCachedEntry(" + entryName + " cachedEntry, boolean needsBinaries) {"
            + "  return cachedEntry != null && (!needsBinaries || cachedEntry.binaryContent != null);"
            + "}", cc));

    // The three-argument overload also requires a real manifest when one is needed, and is only
    // added for manifest-required loaders, matching the prologue's extra $3 argument.
    if (manifestRequired) {
      if (JavassistUtil.hasDeclaredField(cc, "MANIFEST_UNKNOWN")) {
        // MANIFEST_UNKNOWN marks an entry whose manifest is not known and does not count as a manifest
        cc.addMethod(CtNewMethod.make(
                "private boolean jrHasManifest(Manifest manifest) {"
                + "  return manifest != null && manifest != MANIFEST_UNKNOWN;"
                + "}", cc));
      } else {
        // Without a MANIFEST_UNKNOWN marker, any non-null manifest counts.
        cc.addMethod(CtNewMethod.make(
                "private boolean jrHasManifest(Manifest manifest) {"
                + "  return manifest != null;"
                + "}", cc));
      }

      //Does cached entry contains manifest in case it is required
      cc.addMethod(CtNewMethod.make(
              "private boolean jrUseCachedEntry(" + entryName + " cachedEntry, boolean needsBinaries, boolean needManifest) {"
              + "  return jrUseCachedEntry(cachedEntry, needsBinaries) && (!needManifest || jrHasManifest(cachedEntry.manifest));"
              + "}", cc));
    }
  }

  /**
   * After each findResourceInternal or doPrivileged call in findClassInternal, the entry's binary
   * content is replaced by doProcess output for the class name, the method's first parameter.
   */
  private void transformClassesInFindClassInternal(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    final String name = resourceEntryClassName(pool).getName();

    CtMethod findClassInternalMethod = cc.getDeclaredMethod("findClassInternal");
    JavassistUtil.addLocalForParameter(findClassInternalMethod, 1, "className");
    findClassInternalMethod.instrument(
      new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          if ("findResourceInternal".equals(call.getMethodName()) || "doPrivileged".equals(call.getMethodName()))
            call.replace(
              "$_ = $proceed($$);" +
              name + " e = (" + name + ") $_;" +
              "if (e != null && e.binaryContent != null) {" +
              "  e.binaryContent = doProcess(this, className, e.binaryContent);" +
              "}"
            );
        }
      }
    );
  }
 
  /**
   * In getResource, each read of codeBase is replaced by the URL stored in codeBaseCache under the
   * requested name, the first parameter; a name absent from the cache yields null.
   */
  private void fixGlassfishResourcePaths(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod resourceMethod = getResourceMethod(pool, cc);

    JavassistUtil.addLocalForParameter(resourceMethod, 1, "resourceName");

    resourceMethod.instrument(
      new ExprEditor() {
        public void edit(FieldAccess access) throws CannotCompileException {
          if ("codeBase".equals(access.getFieldName()) && access.isReader()) {
            access.replace("$_ = (URL) codeBaseCache.get(resourceName);");
          }
        }
      }
    );
  }

  /**
   * Prefers getResource(String, boolean) and falls back to getResource(String); if neither exists
   * the NotFoundException propagates.
   */
  private CtMethod getResourceMethod(ClassPool pool, CtClass cc) throws NotFoundException {
    CtMethod resourceMethod;
    try {
      resourceMethod = cc.getDeclaredMethod("getResource", pool.get(new String[]{String.class.getName(), boolean.class.getName()}));
    } catch (NotFoundException e) {
      resourceMethod = cc.getDeclaredMethod("getResource", pool.get(new String[]{String.class.getName()}));
    }
    return resourceMethod;
  }

  /**
   * Returns the first of the three ResourceEntry classes found in the pool, checked in the listed
   * order.
   */
  private CtClass resourceEntryClassName(ClassPool pool) {
      return JavassistUtil.getFirstExistingClass(pool, "org.apache.catalina.loader.ResourceEntry", "org.glassfish.web.loader.ResourceEntry", "org.glassfish.api.deployment.ResourceEntry");
  }

  private boolean loadClassContainsIntern(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // Requires loadClass(String, boolean); the editor replaces nothing and is used only to scan
    // for an intern call anywhere in the body.
    CtMethod loadClassMethod = cc.getDeclaredMethod("loadClass", new CtClass[]{pool.get(String.class.getName()), CtClass.booleanType});

    final boolean[] internFound = new boolean[1];
    loadClassMethod.instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if("intern".equals(call.getMethodName())) {
          internFound[0] = true;
        }
      }
    });
    return internFound[0];
  }

  /**
   * Prefers the three-argument findResourceInternal, then the two-argument form; null tells
   * callers which patch path applies.
   */
  private CtMethod findResourceInternal(ClassPool pool, CtClass cc) throws NotFoundException {
    try {
      return cc.getDeclaredMethod("findResourceInternal", pool.get(new String[] { String.class.getName(), String.class.getName(), boolean.class.getName() }));
    }
    catch (NotFoundException e) {
      try {
        return cc.getDeclaredMethod("findResourceInternal", pool.get(new String[] { String.class.getName(), String.class.getName() }));
      }
      catch (NotFoundException e2) {
        // the loader has no findResourceInternal method
        return null;
      }
    }
  }

  /**
   * Each field selects its own variant: byteCodePreprocessors gets the preprocessor-based code,
   * transformers the ClassFileTransformer-based code.
   */
  private void processBytecodeProcessors(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasDeclaredField(cc, "byteCodePreprocessors")) {
      addGlassfishBytecodeProcessorsCode(pool, cc);
    }
    if (JavassistUtil.hasDeclaredField(cc, "transformers")) {
      addTomcatBytecodeProcessorsCode(pool, cc);
    }
  }

  /**
   * Each constructor registers the loader, wrapped by WeakUtil.weakCBP, as an integration
   * processor. findClass stores its name in __className, enters the bytecode monitor before each
   * defineClass or findClassInternal call, and exits once in a finally-style block at the end.
   */
  private void addCommonBytecodeProcessorsCode(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
        constructors[i].insertAfter(
          "IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);"
        );
    }

    CtMethod findClassMethod = cc.getDeclaredMethod("findClass");
    findClassMethod.addLocalVariable("__className", pool.get(String.class.getName()));
    findClassMethod.insertBefore("{__className = $1;}");
    findClassMethod.instrument(new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
            if ("defineClass".equals(call.getMethodName()) || "findClassInternal".equals(call.getMethodName())) {
                call.replace("{" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className);  $_ = $proceed($$);}");
            }
        }
    });
    findClassMethod.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);
  }

  /**
   * While the monitor is active for this loader and class name, process returns the bytes
   * unchanged, so preprocessors are not applied by the integration while findClass is defining
   * that class.
   */
  private String isActiveCheck() {
    return "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
        "    return bytecode;" +
        "  }";
  }

  private void addGlassfishBytecodeProcessorsCode(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // Defines the preprocessor interface in the pool so the injected cast and preprocess call
    // compile.
    CtClass iface = pool.makeInterface("com.sun.appserv.BytecodePreprocessor");
    iface.addMethod(CtNewMethod.make("public abstract byte[] preprocess(String className, byte[] classBytes);", iface));

    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));

    addCommonBytecodeProcessorsCode(pool, cc);
    // Runs each preprocessor in turn on name plus ".class" ("a.B" becomes "a.B.class"); a non-null
    // result replaces the bytes for the next one, and an exception is logged and skipped, so one
    // failing preprocessor leaves the others running.
    cc.addMethod(CtNewMethod.make("private byte[] doProcess(ClassLoader cl, String classname, byte[] bytecode) {" +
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
        "      }" +
        "    }" +
        "  }" +
        "  return bytecode; " +
        "}", cc));
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
      isActiveCheck() +
      "  return doProcess(cl, classname, bytecode); " +
      "}", cc));
  }

  private void addTomcatBytecodeProcessorsCode(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addInterface(pool.get(ClassBytecodeProcessor.class.getName()));
    addCommonBytecodeProcessorsCode(pool, cc);
    // Converts dots to slashes ("a.b.C" becomes "a/b/C") and calls each transformer with null
    // class and protection domain; a non-null result feeds the next transformer, and exceptions
    // are logged and skipped.
    cc.addMethod(CtNewMethod.make("private byte[] doProcess(ClassLoader cl, String classname, byte[] bytecode) {" + // transformers in Tomcat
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
            "      }" +
            "    }" +
            "  }" +
            "  return bytecode; " +
            "}", cc));

    // Public entry for the integration; skips processing while the monitor is active, otherwise
    // delegates to doProcess.
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" + // transformers in Tomcat
            isActiveCheck() +
            "  return doProcess(cl, classname, bytecode);" + 
            "}", cc));

  }

  /**
   * Processed output for these loaders is never cached, so process runs again each time the class
   * is processed.
   */
  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader cl) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.NEVER;
  }
}
