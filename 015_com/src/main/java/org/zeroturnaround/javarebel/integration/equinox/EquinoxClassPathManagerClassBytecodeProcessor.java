/*
 * Rewrites an Equinox classpath manager class at load time with Javassist so that it works with
 * JavaRebel. It adds static logger, integration and configuration fields, makes the class
 * implement ClassResourceSource, and inserts code into its class lookup, resource lookup,
 * defineClass and initialize methods. Class lookup first checks already loaded classes and then
 * the Integration's reloadable lookup. Resource lookup is diverted when the Integration reports
 * the resource as replaced, and defineClass records each class's resource URL. Several signatures
 * are tried in turn because Equinox layouts declare different parameter types.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import java.io.File;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EquinoxClassPathManagerClassBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The steps run in order on purpose: package imports, then fields, then the DirBundleFile stub.
   * Every snippet compiled afterwards names Logger, StopWatch, Resource, jrLogger, integration or
   * configuration without qualification, and those names must already resolve.
   */
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // This CBP patches equinox CP manager class. It has two goals:
    // 1) implement ManagedClassLoader instruments in classloading
    // 2) implement ClassResourceSource interface for ManagedClassLoader check

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("java.util");
    pool.importPackage("java.io");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.support");

    // In Javassist source, Class#method denotes a static call, so the field initializer calls
    // LoggerFactory.getLogger("Equinox").
    cc.addField(CtField.make("private static final Logger jrLogger = " +
        LoggerFactory.class.getName() + "#getLogger(\"Equinox\");", cc));

    cc.addField(CtField.make("private static final Integration integration = " +
        "org.zeroturnaround.javarebel.IntegrationFactory#getInstance();", cc));

    cc.addField(CtField.make("private static final Configuration configuration = " +
        "org.zeroturnaround.javarebel.ConfigurationFactory#getInstance();", cc));

    // The stub must exist before processPaths compiles new DirBundleFile(rs.getDir()).
    addStubs(pool);

    processClassResourceSource(pool, cc);

    // findLoadedClass is added only when the class lacks one. The added version calls
    // publicFindLoaded on the classloader field while holding that loader's monitor, so the
    // inserted class lookup can call findLoadedClass($1) in either case.
    try {
      cc.getDeclaredMethod("findLoadedClass");
    } catch (NotFoundException e) {
      cc.addMethod(CtNewMethod.make(
          "private Class findLoadedClass(String name) {" +
          "  synchronized (classloader) {" +
          "    return classloader.publicFindLoaded(name);" +
          "  }" +
          "}", cc));
    }

    // Chosen by package name alone: classes under org.eclipse.osgi.internal.loader.classpath hand
    // class lookup to a loader that implements JrEquinoxModuleClassLoader.
    boolean newerEquinox = cc.getName().startsWith("org.eclipse.osgi.internal.loader.classpath");
    boolean isNewEquninox = false;

    // Older equinox does not lock before defining
    try {
      // A declared defineClassHoldingLock selects the locking wrapper below. That wrapper names
      // LOCK_CLASSNAME, isParallelClassLoader, lockClassName and unlockClassName, so these must
      // resolve in this class for the insert to compile.
      cc.getDeclaredMethod("defineClassHoldingLock");
      isNewEquninox = true;
    } catch (NotFoundException e) {}

    // Try the stats-hook signature first, then the List one
    CtMethod findLocalClassImplMethod = null;
    // A missing stats-hook signature is ignored here; the List signature at the fallback throws
    // NotFoundException if it is also absent, which aborts the whole process call.
    try {
      findLocalClassImplMethod = cc.getDeclaredMethod("findLocalClassImpl", pool.get(new String[] { String.class.getName(),
          "org.eclipse.osgi.baseadaptor.hooks.ClassLoadingStatsHook[]" }));
    } catch (NotFoundException e) {}
    if (findLocalClassImplMethod == null) {
      findLocalClassImplMethod = cc.getDeclaredMethod("findLocalClassImpl", pool.get(new String[] { String.class.getName(), List.class.getName() }));
    }

    // $1 is the class name. The snippet returns early only on a non-null result; otherwise control
    // falls through into the original findLocalClassImpl code.
    String body = //FIXME should we handle resulting null from integration#findReloadableClass?
        "Class result = findLoadedClass($1);" +
        "if (result != null) return result;" +
        "result = integration.findReloadableClass((ClassLoader) classloader, $1);" +
        "if (result != null) return result;";

    // This path returns early only when the classloader field implements
    // JrEquinoxModuleClassLoader, as added by the module class loader processor; any locking is
    // done inside that method.
    if (newerEquinox) {
      // it is handled manually
      body = //FIXME should we handle resulting null from integration#findReloadableClass?
          "if (this.classloader instanceof " + JrEquinoxModuleClassLoader.class.getName() + ") {  " +
          JrEquinoxModuleClassLoader.class.getName() + " jrmcl = (" + JrEquinoxModuleClassLoader.class.getName() + ") this.classloader;" +
          "  Class result = jrmcl.findReloadableClass($1);" +
          "  if (result != null)" +
          "    return result;" +
          "}";
    } else if (isNewEquninox) {
      // use provided locking (see org.eclipse.osgi.internal.loader.ModuleClassLoader)
      body =
          "if ((LOCK_CLASSNAME) || (this.isParallelClassLoader)) {" +
          "  boolean initialLock = lockClassName($1);" +
          "  try {" + body +
          "  } finally {" +
          "    if (initialLock)" +
          "      unlockClassName($1);" +
          "  }" +
          "} else {" +
          "  synchronized (this.classloader) {" + body +
          "  }" +
          "}";
    }
    // insertBefore puts the snippet at method entry, so the original lookup runs only when the
    // snippet did not return.
    findLocalClassImplMethod.insertBefore(body);

    // Only resources the Integration reports as replaced for this loader and name ($1) are served
    // from the Integration; all other resources keep the original lookup. The same rule applies to
    // findLocalResources below.
    cc.getDeclaredMethod("findLocalResource", pool.get(new String[] { String.class.getName() }))
        .insertBefore(
            "{" +
            "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
            "    return integration.findResource((ClassLoader) classloader, $1);" +
            "}");

    cc.getDeclaredMethod("findLocalResources", pool.get(new String[] { String.class.getName() }))
        .insertBefore(
            "{" +
            "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
            "    return integration.findResources((ClassLoader) classloader, $1);" +
            "}");

    // Three defineClass shapes are tried: baseadaptor with stats hooks, baseadaptor without them,
    // and the storage layout with a List. Only the last lookup is allowed to throw.
    CtMethod defineClassExMethod = null;
    try {
      defineClassExMethod = cc.getDeclaredMethod("defineClass", pool.get(new String[] { String.class.getName(), byte[].class.getName(),
          "org.eclipse.osgi.baseadaptor.loader.ClasspathEntry", "org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry",
          "org.eclipse.osgi.baseadaptor.hooks.ClassLoadingStatsHook[]" }));
    } catch (NotFoundException e) {}
    if (defineClassExMethod == null) {
      try {
        defineClassExMethod = cc.getDeclaredMethod("defineClass", pool.get(new String[] { String.class.getName(), byte[].class.getName(),
            "org.eclipse.osgi.baseadaptor.loader.ClasspathEntry", "org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry" }));
      }catch (NotFoundException e) {}
    }
    if (defineClassExMethod == null) {
      defineClassExMethod = cc.getDeclaredMethod("defineClass", pool.get(new String[] { String.class.getName(), byte[].class.getName(),
          "org.eclipse.osgi.internal.loader.classpath.ClasspathEntry", "org.eclipse.osgi.storage.bundlefile.BundleEntry", "java.util.List" }));
    }
    // $1 is the class name and $4 the BundleEntry. The security manager is re-enabled in a finally
    // even if getLocalURL throws, and the stopwatch stops in a finally. Classes excluded by
    // configuration are not recorded.
    defineClassExMethod.insertBefore(
        "if (!configuration.isManagedClassExcluded((ClassLoader)classloader, $1)) {" +
        "  StopWatch sw = jrLogger.createStopWatch(\"Equinox#recordClassResource\");" +
        "  try {" +
        "    java.net.URL url;" +
        "    integration.disableSecurityManager();" +
        "    try {" +
        "      url = $4.getLocalURL();" +
        "    } finally {" +
        "      integration.enableSecurityManager();" +
        "    }" +
        "    integration.recordClassResource((ClassLoader)classloader, $1, url);" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "}");
  }

  /**
   * getOrNull tries the baseadaptor DirBundleFile; pool.get for the storage package throws when
   * neither exists. An empty File constructor is added only when none is declared, so that the
   * generated classpath code compiles.
   */
  private void addStubs(ClassPool pool) throws CannotCompileException, NotFoundException {
    // Make sure DirBundleFile has a File constructor for the generated classpath code
    CtClass ct = pool.getOrNull("org.eclipse.osgi.baseadaptor.bundlefile.DirBundleFile");
    if (ct == null) {
      ct = pool.get("org.eclipse.osgi.storage.bundlefile.DirBundleFile");
    }
    try {
      ct.getDeclaredConstructor(pool.get(new String[] { File.class.getName() }));
    } catch(NotFoundException e) {
      ct.addConstructor(CtNewConstructor.make(" public DirBundleFile(File basefile) throws IOException { }", ct));
    }
  }

  private void processClassResourceSource(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // Any exception from the new-style patch, not only NotFoundException, makes it fall back to
    // the old-style patch.
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));
    try {
      // try new look
      processClassResourceSourceNew(pool, cc);
    } catch (Exception ce) {
      // revert to old look
      processClassResourceSourceOld(pool, cc);
    }

    // The three added methods implement ClassResourceSource on top of findLocalResource(s). For
    // example, getClassResource("a.b.C") looks up "a/b/C.class".
    cc.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  return ResourceUtil#asResource(findLocalResource(name));" +
        "}", cc));
    cc.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil#asResources(findLocalResources(name));" +
        "}", cc));
    cc.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
        "}", cc));

    // When initialize is absent, the JavaRebel source directories are simply not added to the
    // classpath.
    try {
      CtMethod initialize = cc.getDeclaredMethod("initialize");

      processPaths(pool, initialize);

    } catch (NotFoundException e) {
    }
  }

  /**
   * The first attempt imports the adaptor package, adds a URLConverterImpl field and looks up the
   * baseadaptor findResourceImpl. Any failure switches to the storage layout: a BundleURLConverter
   * field and findResourceImpl, or else findLocalResourceImpl(String,int).
   */
  private void processClassResourceSourceNew(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    Class<?> r = null;
    CtMethod ctfound = null;
    try {
      pool.importPackage("org.eclipse.core.runtime.internal.adaptor");
      cc.addField(CtField.make("private static final URLConverterImpl converter = new URLConverterImpl();", cc));
      ctfound = cc.getDeclaredMethod("findResourceImpl", pool.get(new String[] { String.class.getName(), "org.eclipse.osgi.baseadaptor.bundlefile.BundleFile", int.class.getName() }));
    } catch (Exception e) {
      // storage based layout
      pool.importPackage("org.eclipse.osgi.storage.url");
      cc.addField(CtField.make("private static final BundleURLConverter converter = new BundleURLConverter();", cc));
      try {
        ctfound = cc.getDeclaredMethod("findResourceImpl", pool.get(new String[] { String.class.getName(), "org.eclipse.osgi.storage.bundlefile.BundleFile", int.class.getName() }));
      } catch (NotFoundException ne) {
        ctfound = cc.getDeclaredMethod("findLocalResourceImpl", pool.get(new String[] { String.class.getName(), int.class.getName() }));
      }
    }

    // $_ holds the returned URL. A non-null result is replaced by the converter's resolved URL
    // only when that URL is non-null and a file URL; the security manager is disabled only around
    // resolve.
    ctfound.insertAfter(
        "if ($_ != null) {" +
        "  IntegrationFactory.getInstance().disableSecurityManager();" +
        "  try {" +
        "    java.net.URL u = converter.resolve($_);" +
        "    if (u != null && ResourceUtils#isFileURL(u))" +
        "      $_ = u;" +
        "  } finally {" +
        "    IntegrationFactory.getInstance().enableSecurityManager();" +
        "  }" +
        "}");
  }

  /**
   * Keeps the original findResourceImpl as __findResourceImpl and replaces its body. The new body
   * first tries the local file URL of findLocalEntry and otherwise delegates to the copy with the
   * same arguments.
   */
  private void processClassResourceSourceOld(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    LoggerFactory.getLogger("Equinox").info("Could not find implementation of URLConverter, reverting to old version");

    // Old behaviour

    boolean hasFindLocalEntry = JavassistUtil.hasDeclaredMethod(pool, cc, "findLocalEntry", new String[] { String.class.getName(), int.class.getName() });

    CtMethod find = null;
    String pkg = null;
    try {
      find = cc.getDeclaredMethod("findResourceImpl", pool.get(new String[] { String.class.getName(), "org.eclipse.osgi.baseadaptor.bundlefile.BundleFile", int.class.getName() }));
      pkg = "org.eclipse.osgi.baseadaptor.bundlefile";
    } catch (NotFoundException e) {
    }

    // Even more older version
    if (find == null) {
      find = cc.getDeclaredMethod("findResourceImpl", pool.get(new String[] { String.class.getName(), "org.eclipse.osgi.storage.bundlefile.BundleFile", int.class.getName() }));
      pkg = "org.eclipse.osgi.storage.bundlefile";
    }

    // The copy is made before setBody so that the original logic stays reachable.
    CtMethod copy = CtNewMethod.copy(find, "__findResourceImpl", cc, null);
    cc.addMethod(copy);

    // Exceptions from getLocalURL are swallowed, so a failing entry falls back to
    // __findResourceImpl.
    find.setBody(
        "{" +

        (hasFindLocalEntry ? "" : "if  ($3 < 1)") +
        "  {" +
        "    org.zeroturnaround.javarebel.StopWatch sw = jrLogger.createStopWatch(\"Equinox#findResourceImpl\");" +
        "    try {" +
        "      " + pkg + ".BundleEntry be = findLocalEntry($1" + (hasFindLocalEntry ? ", $3" : "") + ");" +
        "      if (be != null) {" +
        "        try {" +
        "          java.net.URL u = be.getLocalURL();" +
        "          if (u != null && ResourceUtils#isFileURL(u))" +
        "            return u;" +
        "        } catch (Exception e) {" +
        "        }" +

        "      }" +
        "    } finally {" +
        "      sw.stop();" +
        "    }" +
        "  }" +

        "  return __findResourceImpl($$);" +
        "}" );
  }

  /**
   * The imports resolve ClasspathEntry and DirBundleFile in the injected code to the baseadaptor
   * packages.
   */
  private void processPaths(ClassPool pool, CtMethod initialize) throws CannotCompileException {
    pool.importPackage("org.eclipse.osgi.baseadaptor.bundlefile");
    pool.importPackage("org.eclipse.osgi.baseadaptor.loader");

    initialize.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("buildClasspath".equals(m.getMethodName())) {
          // After the original buildClasspath result, one ClasspathEntry per RebelSource directory
          // is placed ahead of the original entries, so those directories are searched first. For
          // example, 2 sources and 3 original entries give 5 entries, the sources first. With null
          // or zero sources the result is unchanged.
          m.replace(
              "{" +
              "  $_ = $proceed($$);" +
              "  RebelSource[] sources = integration.getRebelSources((ClassLoader)this.classloader);" +
              "  if (sources != null) {" +
              "    List allPaths = new ArrayList();" +
              "    for (int i = 0; i < sources.length; i++) {" +
              "      RebelSource rs = sources[i];" +
              "      jrLogger.info(\"Adding \" + rs.getDir().getAbsolutePath() + \" \" + MiscUtil#identityToString(this.classloader));" +
              "      allPaths.add(new ClasspathEntry(new DirBundleFile(rs.getDir()), this.classloader.getDomain()));" +
              "    }" +
              "    if (allPaths.size() > 0) {" +
              "      allPaths.addAll(Arrays.asList($_));" +
              "      $_ = new ClasspathEntry[allPaths.size()];" +
              "      allPaths.toArray($_);" +
              "    }" +
              "  }" +
              "}");
        }
      }
    });
  }
}
