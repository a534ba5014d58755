/*
 * Rewrites a BundleLoader class with Javassist while it loads. Every class and resource finder
 * records the package name it computes. Reads of the compatibility boot-delegation flag are then
 * forced true for plugin packages. When relaxing is enabled and the class declares
 * getModuleClassLoader, more code is woven in. Each instance caches whether its class loader has
 * rebel sources. Finders fall back to other loaders held in BundleLoaderUtil's static registry,
 * and constructors and close keep that registry current. Helpers are added before the finders that
 * call them are patched, so the injected calls compile.
 */
package org.zeroturnaround.javarebel.integration.equinox;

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
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/*
 * Equinox BundleLoader changes:
 *  - patches boot delegation and the class/resource finders for plugin packages
 *  - unless import constraints relaxing is disabled, maintains set of bundle loaders
 *    and lets class and resource lookups fall back to other bundles
 */
public class BundleLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once when this class initializes. Unset or any value except "false" after trimming turns
   * relaxing on, so " FALSE " disables it. "force" also drops the beforeReload guard below.
   */
  private static final String RELAX_IMPORT_CONSTRAINTS = ConfigurationFactory.getInstance()
      .getProperty("rebel.equinox.relax_import_constraints");

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("java.net.URL");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic.AtomicReference");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.WeakUtil");
    // Importing the processed class's own name lets the injected source refer to it as
    // BundleLoader in casts and declarations.
    cp.importPackage(cc.getName());

    // Added on every path. The helpers and the warning logic below depend on this static logger.
    cc.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Equinox\");", cc));

    try {
      CtMethod isBootDelegationPackageMethod = cc.getDeclaredMethod("isBootDelegationPackage");
      EquinoxIntegrationUtil.patchBootDelegationPackage(isBootDelegationPackageMethod, cp);
    }
    catch (NotFoundException e) {
      // A missing method is only logged. The rest of the patching still runs.
      LoggerFactory.getLogger("Equinox").info("isBootDelegationPackage not found in " + cc.getName());
    }

    // The first declared name among findClassInternal, findClass0 and findClass is patched. If
    // none exist, the class fallback at the later block is skipped as well.
    CtMethod findClassMethod = JavassistUtil.getDeclaredMethod(cc, "findClassInternal");
    if (findClassMethod == null) {
      findClassMethod = JavassistUtil.getDeclaredMethod(cc, "findClass0");
    }
    if (findClassMethod == null) {
      findClassMethod = JavassistUtil.getDeclaredMethod(cc, "findClass");
    }
    if (findClassMethod != null) {
      patchFinder(findClassMethod, cp);
    }
    // Every declared findResource overload receives the package-name capture.
    for (CtMethod method : cc.getDeclaredMethods("findResource")) {
      patchFinder(method, cp);
    }
    CtMethod findResourcesMethod = JavassistUtil.getDeclaredMethod(cc, "findResources");
    if (findResourcesMethod != null) {
      patchFinder(findResourcesMethod, cp);
    }

    if (RELAX_IMPORT_CONSTRAINTS == null
        || !"false".equalsIgnoreCase(RELAX_IMPORT_CONSTRAINTS.trim())) {
      // Without getModuleClassLoader, no cache, fallback or registry code is woven in at all.
      if (JavassistUtil.hasDeclaredMethod(cc, "getModuleClassLoader")) {
        // Three states: null means not yet known or not determinable, TRUE or FALSE means cached
        // for this instance's lifetime. Volatile so other threads see the cached answer.
        cc.addField(CtField.make(
            "private volatile Boolean jrHasRebelSources = null;",
            cc
            ));
        // Static, so the one-time echo warning is shared by all loaders of this class.
        cc.addField(CtField.make(
            "private static boolean jrConstraintViolationWarningLogged = false;",
            cc
            ));
        // The answer comes from the classloader field, which may hold a ClassLoader or an
        // AtomicReference to one. Any other value leaves the cache null and the check is retried
        // next call. Unless the setting is "force", it returns null during a reload, and callers
        // treat null as not TRUE. A null setting also keeps that guard, because
        // equalsIgnoreCase(null) is false.
        cc.addMethod(CtNewMethod.make(
            "private Boolean _hasRebelSources() {"
                + (!"force".equalsIgnoreCase(RELAX_IMPORT_CONSTRAINTS) ? ("  if (MiscIntegrationFactory.getInstance().beforeReload()) {"
                    + "    return null;"
                    + "  }") : "")

                + "  if (jrHasRebelSources == null) {"
                + "    ClassLoader cl = null;"
                + "    if (this.classloader instanceof ClassLoader) {"
                + "      cl = (ClassLoader)this.classloader;"
                + "    } else if (this.classloader instanceof AtomicReference) {"
                + "      cl = (ClassLoader)((AtomicReference)this.classloader).get();"
                + "    }"
                + "    if (cl != null) {"
                + "      jrHasRebelSources = Boolean.valueOf(IntegrationFactory.getInstance().getRebelSources(cl) != null);"
                + "    }"
                + "  }"
                + "  return jrHasRebelSources;"
                + "}",
            cc
            ));
        // Emits a one-time echo warning, then a warning and a manifest hint for each override. It
        // adds an export hint when the exporting loader does not export the package. Symbolic
        // names come from each side's wiring bundle.
        cc.addMethod(CtNewMethod.make(
            "private void _logResolutionOverride("
                + "BundleLoader loader, String name, String type, String packageName"
                + ") {"
                + "  String importerSymbolicName = getWiring().getBundle().getSymbolicName();"
                + "  String exporterSymbolicName = loader.getWiring().getBundle().getSymbolicName();"
                + "  if (!jrConstraintViolationWarningLogged) {"
                + "    jrLogger.warnEcho(\"JRebel has suppressed potential OSGi constraint violations."
                + " Please check the messages with the [Equinox] category in jrebel.log for further details.\");"
                + "    jrConstraintViolationWarningLogged = true;"
                + "  }"
                + "  jrLogger.warn(\"Bundle {} found the {} {} from bundle {} bypassing OSGi constraints\","
                + "      new Object[] {importerSymbolicName, type, name, exporterSymbolicName});"
                + "  jrLogger.info(\"Please make sure that either 'Import-Package: {}' or 'Require-Bundle: {}'"
                + " will be added to the bundle manifest of {} to ensure resolution of this {} without JRebel\","
                + "      new Object[] {packageName, exporterSymbolicName, importerSymbolicName, type});"
                + "  if (!loader.isExportedPackage(packageName)) {"
                + "    jrLogger.info(\"also 'Export-Package: {}' must be added to the bundle manifest of {}\","
                + " new Object[]{packageName, exporterSymbolicName});"
                + "  }"
                + "}",
            cc
            ));

        if (findClassMethod != null) {
          // Returns null at once when this loader's sources are not TRUE or the name missed within
          // the check interval. Otherwise it walks a snapshot of registered loaders and stops at
          // the first hit. It asks only loaders other than itself that either have rebel sources
          // or export the package. ClassNotFoundException from a candidate is ignored so the
          // search continues. A final miss is recorded so repeats are skipped for a while.
          cc.addMethod(CtNewMethod.make(
              "private Class _findClassInOtherBundles(String name) {"
                  + "  if (_hasRebelSources() != Boolean.TRUE || " + BundleLoaderUtil.class.getName() + ".skip(name)) {"
                  + "    return null;"
                  + "  }"
                  + "  StopWatch sw = jrLogger.createStopWatch(\"BundleLoader#findClassInOtherBundles\");"
                  + "  try {"
                  + "    Class result = null;"
                  + "    String packageName = getPackageName($1);"
                  + "    Object[] loaders = " + BundleLoaderUtil.class.getName() + ".getBundleLoaders();"
                  + "    for (int i = 0; result == null && i < loaders.length; i++) {"
                  + "      BundleLoader loader = (BundleLoader)loaders[i];"
                  + "      if (loader != this && (loader._hasRebelSources() == Boolean.TRUE || loader.isExportedPackage(packageName))) {"
                  + "        try {"
                  + "          result = loader.findLocalClass($1);"
                  + "          if (result != null) {"
                  + "            _logResolutionOverride(loader, name, \"class\", packageName);"
                  + "          }"
                  + "        } catch(ClassNotFoundException e) {"
                  + "        }"
                  + "      }"
                  + "    }"
                  + "    if (result == null) {"
                  + "      " + BundleLoaderUtil.class.getName() + ".notFound(name);"
                  + "    }"
                  + "    return result;"
                  + "  } finally {"
                  + "    sw.stop();"
                  + "  }"
                  + "}",
              cc
              ));
          // $_ is the finder's own result. Only a null result triggers the fallback, so normal
          // resolution always takes precedence.
          findClassMethod.insertAfter("{"
              + "  if ($_ == null) {"
              + "    $_ = _findClassInOtherBundles($1);"
              + "  }"
              + "}");
          // Covers finders that signal a miss by throwing instead of returning null. If the
          // fallback also finds nothing, the original exception is rethrown unchanged.
          findClassMethod.addCatch("{"
              + "  Class result = _findClassInOtherBundles($1);"
              + "  if (result != null) {"
              + "    return result;"
              + "  }"
              + "  throw $e;"
              + "}", cp.get("java.lang.ClassNotFoundException"));
        }

        CtMethod findResourceMethod = JavassistUtil.getDeclaredMethod(cc, "findResource");
        if (findResourceMethod != null) {
          // Same search as for classes, but findLocalResource returns null on a miss, so no
          // exception handling is needed.
          cc.addMethod(CtNewMethod.make(
              "private URL _findResourceInOtherBundles(String name) {"
                  + "  if (_hasRebelSources() != Boolean.TRUE || " + BundleLoaderUtil.class.getName() + ".skip(name)) {"
                  + "    return null;"
                  + "  }"
                  + "  StopWatch sw = jrLogger.createStopWatch(\"BundleLoader#findResourceInOtherBundles\");"
                  + "  try {"
                  + "    URL result = null;"
                  + "    String packageName = getResourcePackageName($1);"
                  + "    Object[] loaders = " + BundleLoaderUtil.class.getName() + ".getBundleLoaders();"
                  + "    for (int i = 0; result == null && i < loaders.length; i++) {"
                  + "      BundleLoader loader = (BundleLoader)loaders[i];"
                  + "      if (loader != this && (loader._hasRebelSources() == Boolean.TRUE || loader.isExportedPackage(packageName))) {"
                  + "        result = loader.findLocalResource($1);"
                  + "        if (result != null) {"
                  + "          _logResolutionOverride(loader, name, \"resource\", packageName);"
                  + "        }"
                  + "      }"
                  + "    }"
                  + "    if (result == null) {"
                  + "      " + BundleLoaderUtil.class.getName() + ".notFound(name);"
                  + "    }"
                  + "    return result;"
                  + "  } finally {"
                  + "    sw.stop();"
                  + "  }"
                  + "}",
              cc
              ));
          // Successful normal lookups are untouched. The fallback runs only for a null URL.
          findResourceMethod.insertAfter("{"
              + "  if ($_ == null) {"
              + "    $_ = _findResourceInOtherBundles($1);"
              + "  }"
              + "}");
        }
        if (findResourcesMethod != null) {
          // Keeps searching while the result is null or empty. A later empty enumeration replaces
          // an earlier empty one. It never returns null, so callers get an empty enumeration on a
          // miss or an early exit.
          cc.addMethod(CtNewMethod.make(
              "private Enumeration _findResourcesInOtherBundles(String name) {"
                  + "  if (_hasRebelSources() != Boolean.TRUE || " + BundleLoaderUtil.class.getName() + ".skip(name)) {"
                  + "    return Collections.emptyEnumeration();"
                  + "  }"
                  + "  StopWatch sw = jrLogger.createStopWatch(\"BundleLoader#findResourcesInOtherBundles\");"
                  + "  try {"
                  + "    Enumeration result = null;"
                  + "    String packageName = getResourcePackageName($1);"
                  + "    Object[] loaders = " + BundleLoaderUtil.class.getName() + ".getBundleLoaders();"
                  + "    for (int i = 0; (result == null || !result.hasMoreElements()) && i < loaders.length; i++) {"
                  + "      BundleLoader loader = (BundleLoader)loaders[i];"
                  + "      if (loader != this && (loader._hasRebelSources() == Boolean.TRUE || loader.isExportedPackage(packageName))) {"
                  + "        result = loader.findLocalResources($1);"
                  + "        if (result != null && result.hasMoreElements()) {"
                  + "          _logResolutionOverride(loader, name, \"resources\", packageName);"
                  + "        }"
                  + "      }"
                  + "    }"
                  + "    if (result == null || !result.hasMoreElements()) {"
                  + "      " + BundleLoaderUtil.class.getName() + ".notFound(name);"
                  + "    }"
                  + "    return result != null ? result : Collections.emptyEnumeration();"
                  + "  } finally {"
                  + "    sw.stop();"
                  + "  }"
                  + "}",
              cc
              ));
          // An empty enumeration counts as a miss here, not only null.
          findResourcesMethod.insertAfter("{"
              + "  if ($_ == null || !$_.hasMoreElements()) {"
              + "    $_ = _findResourcesInOtherBundles($1);"
              + "  }"
              + "}");
        }

        // Only constructors that call super register, so a constructor delegating through
        // this(...) does not add the same instance twice.
        for (CtConstructor ctor : cc.getDeclaredConstructors()) {
          if (ctor.callsSuper()) {
            ctor.insertAfter(BundleLoaderUtil.class.getName() + ".addBundleLoader(this);");
          }
        }

        // Unregisters before the close body runs. If close is not declared, NotFoundException
        // propagates and process fails.
        cc.getDeclaredMethod("close").insertBefore(BundleLoaderUtil.class.getName() + ".removeBundleLoader(this);");
      }
    }
  }

  /**
   * The local __packageName starts as null on every call. It is set after each getPackageName call
   * inside the method. It is read whenever either spelling of the compatibility boot-delegation
   * field is read. A field read that comes before any getPackageName call sees null and keeps the
   * original value.
   */
  private static void patchFinder(CtMethod methodToPatch, final ClassPool cp) throws CannotCompileException, NotFoundException {
    methodToPatch.addLocalVariable("__packageName", cp.get(String.class.getName()));
    methodToPatch.insertBefore("__packageName = null;");
    methodToPatch.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader()) {
          if ("compatibiltyBootDelegation".equals(f.getFieldName())
              || "compatibilityBootDelegation".equals(f.getFieldName())) {
            // Example: the package computed earlier starts with one of the two prefixes and
            // isPluginPackage accepts it, so the read yields true. Any other package leaves the
            // field's real value.
            f.replace("$_ = $proceed($$);"
                + "if ("
                + "__packageName != null && "
                + "(__packageName.startsWith(\"com.talnolio\") || __packageName.startsWith(\"org.zeroturnaround\")) && "
                + "MiscIntegrationFactory.getInstance().isPluginPackage(__packageName)"
                + ") "
                + " $_ = true;");
          }
        }
      }

      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        if ("getPackageName".equals(call.getMethodName())) {
          // The original call still runs. Its return value is also copied into the local for later
          // field reads.
          call.replace("$_ = $proceed($$);"
              + "__packageName = $_;");
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
    // The key holds the raw setting, so cached bytecode woven under one value is not reused under
    // another.
    return CachingPolicy.withKey("relax_import_constraints=" + RELAX_IMPORT_CONSTRAINTS);
  }
}
