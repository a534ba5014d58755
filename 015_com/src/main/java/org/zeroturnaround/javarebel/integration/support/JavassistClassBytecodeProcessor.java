/*
 * Runs a subclass's Javassist transformation on one class's bytes and returns the new bytes, or
 * the unchanged input on failure. The public process builds a fresh ClassPool for each call. Its
 * get override limits which names resolve, and class paths are appended to it in a fixed order. It
 * then calls the protected process, which fetches the CtClass and hands it to the abstract
 * process. Bare names can be mapped through the map given to setImplicitClassNames. On failure the
 * error is logged, and for processors in the two listed package prefixes the jar name and version
 * are found and reported on a daemon thread.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.zeroturnaround.bundled.javassist.ByteArrayClassPath;
import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  /**
   * Shared by all instances; its trace level also decides whether RebelClassPath is added to each
   * pool.
   */
  static final Logger log = LoggerFactory.getLogger("SDK-CBP");
  
  /**
   * Maps a bare class name to the fully qualified name to load instead; while null, bare names
   * resolve only through the default-package rules in get.
   */
  Map<String, String> implicitClassNames = null;

  public byte[] process(final ClassLoader loader, final String dottedClassName, final byte[] bytes) {
    // A null or empty name returns the input bytes untouched, without building a pool.
    if (dottedClassName == null || dottedClassName.length() == 0) {
      log.warn("skipping CBP because classname is empty; classloader: " + MiscUtil.identityToString(loader));
      return bytes;
    }
    StopWatch stopWatch = log.createStopWatch("JavassistClassBytecodeProcessor");
    // Accepts internal names too: "com/a/B" becomes "com.a.B".
    final String cName = dottedClassName.replace('/', '.');
    final boolean processingClassInDefaultPkg = isClassInDefaultPackage(cName);
    CtClass cc = null;
    try {
      // A new root pool for each call, so no CtClass cached for one class carries over to the
      // next, and only the class paths appended below are searched.
      ClassPool cp = new ClassPool() {
        public CtClass get(String name) throws NotFoundException {
          String name2 = name;
          // Array descriptors are turned into source form: "[Ljava/lang/String;" becomes
          // "java.lang.String[]".
          if (name2.charAt(0) == '[') {
            name2 = Descriptor.toClassName(name2);
          }
          // Removes one trailing "[]", so "com.a.Foo[]" is checked as "com.a.Foo".
          if (name2.endsWith("[]")) {
            name2 = name2.substring(0, name2.lastIndexOf('['));
          }
          // The class being processed always resolves, whatever its name looks like.
          if (name2.equals(cName)) {
            return super.get(name);
          }
          // Names whose last segment starts in lower case, such as package fragments, skip this
          // branch and resolve only if already cached.
          if (acceptPathAsClass(name2)) {
            if (!isClassInDefaultPackage(name2)) {
              return super.get(name);
            } else {
              // For a bare name, the implicit map is tried before the default-package fallback.
              if (implicitClassNames != null) {
                // look up the fully-qualified name among the implicit class names
                CtClass cc = tryLoadFromImplicitImports(name, name2);
                if (cc != null) {
                  return cc;
                }
              }
              // we looked by hand for classname and did not find it,
              // but when this class is in default package
              // we cannot rely on that
              if (processingClassInDefaultPkg){
                return super.get(name);
              }
            }
          }
          // reuse the class if this pool has already cached it,
          // otherwise report it as not found
          if (getCached(name2) != null) {
            return super.get(name);
          } else {
            throw new NotFoundException(name);
          }
        }

        private CtClass tryLoadFromImplicitImports(String name, String name2) throws NotFoundException {
          // The array suffix is carried over: with name "Foo[]" and map entry Foo to "com.x.Foo",
          // the lookup is "com.x.Foo[]". super.get can still throw if that class is absent.
          String fqn = implicitClassNames.get(name2);
          if (fqn != null) {
            String fullName = name.charAt(0) == '[' ? Descriptor.toClassName(name) : name;
            return super.get(fqn + fullName.substring(name2.length()));
          } else {
            log.trace("Did not find package for {} from {}", name2, name);
            return null;
          }
        }
      };
      // Added first, so it is searched before everything else, but only when trace logging is on.
      if (log.isTraceEnabled()) {
        cp.appendClassPath(new RebelClassPath());
      }
      // The incoming bytes are searched before the loader, so the pool sees the version being
      // transformed rather than one the loader already has.
      cp.appendClassPath(new ByteArrayClassPath(cName, bytes));
      // A null loader adds no loader path; java.* names are filtered out of the loader path.
      if (loader != null) {
        cp.appendClassPath(ignoreJava(new RestrictedLoaderClassPath(loader)));
      }
      // Shared static path searched last, restricted by the name filter.
      cp.appendClassPath(systemClassClassPath);
      return process(cp, loader, cName, bytes);
    } catch (Throwable e) {
      // rethrow our own linkage errors and class circularity errors
      if ((e instanceof LinkageError
              && e.getClass().getName().startsWith("com.talnolio."))
              || e instanceof ClassCircularityError) {
        throw (Error) e;
      }      
      // Any other failure is logged.
      log.errorEcho("Class '" + cName + "' could not be processed by " + MiscUtil.identityToString(this.getClass()), e);
      String cbpName = JavassistClassBytecodeProcessor.this.getClass().getName();
      // Reporting happens only for processors whose own class lies under one of the two listed
      // prefixes.
      if (cbpName.startsWith("org.zeroturnaround.") || cbpName.startsWith("com.talnolio.")) {
        reportCBPFailure(e, cc, loader, cName);
      }
      // Returning the original bytes lets the class load unmodified.
      return bytes;
    } finally {
      // The stopwatch from the logger may be null.
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

  /**
   * Transforms the class with the prepared pool; subclasses may wrap this, e.g. to cache the result.
   */
  protected byte[] process(ClassPool cp, ClassLoader loader, String className, byte[] bytes) throws Exception {
    // This get goes through the override's exact-name branch and is served from the
    // ByteArrayClassPath.
    CtClass cc = cp.get(className);
    // Lets the class be edited even if it is frozen; toBytecode freezes it again.
    cc.defrost();
    process(cp, loader, cc);
    return cc.toBytecode();
  }

  final boolean isClassInDefaultPackage(String cName) {
    // For example, "Foo" returns true and "a.Foo" returns false.
    return cName.lastIndexOf('.') == -1;
  }

  public void setImplicitClassNames(Map<String, String> implicitClassNames) {
    // The map is stored, not copied, so later changes to it affect later calls.
    this.implicitClassNames = implicitClassNames;
  }

  public boolean acceptPathAsClass(String rawName) {
    // Looks at the character after the last dot. "com.a.Foo" passes, while "com.a.foo" and
    // "java.util" fail. The prefix rule needs the last dot past index 20.
    // "com.talnolio.javarebel" has it at 18 and fails; "com.talnolio.javarebel.x"
    // passes. A name that is empty or ends with a dot makes charAt throw.
    int offset = rawName.lastIndexOf('.');

    // accept simple names starting with a capital letter or '$',
    // and long com.talnolio. names
    char ch = rawName.charAt(offset + 1);
    return (Character.isUpperCase(ch)
            || ch == '$'
            || (offset > 20 && rawName.startsWith("com.talnolio.")));

  }

  /**
   * Edits ctClass in place; the caller serializes it afterwards, and anything thrown ends up in
   * the catch of the public process.
   */
  public abstract void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception;

  /**
   * This processor wrapped so that it patches each class at most once (AvoidDuplicatePatchingCBP).
   */
  public JavassistClassBytecodeProcessor withDuplicatePatchingProtection() {
    // Builds a new wrapper around this processor on each call.
    return new AvoidDuplicatePatchingCBP(this);
  }

  /**
   * Rejects java.lang names that start with one of the first listed prefixes, and java.* names
   * ending with one of the second list. Thus "java.lang.String" passes, "java.lang.HashMapX"
   * fails, "java.x.MiscUtil" fails, and "com.a.MiscUtil" passes because the suffix rule applies
   * only to java.* names.
   */
  private static final ClassFilter pickPackagesForNames = new ClassFilter() {
    public final boolean accept(String n) {
      // exclude the listed class names from the lookup
      return
              (!n.startsWith("java.lang")
              || (!n.startsWith("java.lang.Set")
              && !n.startsWith("java.lang.HashSet")
              && !n.startsWith("java.lang.Map")
              && !n.startsWith("java.lang.HashMap")
              && !n.startsWith("java.lang.WeakHashMap")
              && !n.startsWith("java.lang.IdentityHashMap")
              && !n.startsWith("java.lang.Vector")
              && !n.startsWith("java.lang.List")
              && !n.startsWith("java.lang.ArrayList")
              && !n.startsWith("java.lang.LinkedList")
              && !n.startsWith("java.lang.Collections")
              && !n.startsWith("java.lang.URL")
              && !n.startsWith("java.lang.File")
              && !n.startsWith("java.lang.Logger")
              && !n.startsWith("java.lang.Method")
              && !n.startsWith("java.lang.InputStream")
              && !n.startsWith("java.lang.Iterator")))
              && (!n.startsWith("java.")
              || !(n.endsWith(".WeakUtil")
              || n.endsWith(".StopWatch")
              || n.endsWith(".MonitorUtil")
              || n.endsWith(".MiscUtil")
              || n.endsWith(".LoggerFactory")
              || n.endsWith(".ReloaderUtil")
              || n.endsWith(".ResourceUtil")
              || n.endsWith(".ResourceUtils")
              || n.endsWith(".RebelSource")
              || n.endsWith(".ClassResourceSource")
              || n.endsWith(".ClassEventListener")
              || n.endsWith(".FileMonitorAdapter")
              || n.endsWith(".Integration")
              || n.endsWith(".IntegrationFactory")
              || n.endsWith(".Reloader")
              || n.endsWith(".ReloaderFactory")
              || n.endsWith(".RequestIntegration")
              || n.endsWith(".RequestIntegrationFactory")
              || n.endsWith(".RebelXmlIntegration")
              || n.endsWith(".RebelXmlIntegrationFactory")
              ));
    }
  };
  /**
   * Keeps java.* names out of the loader path, so they can come only from systemClassClassPath.
   */
  private static final ClassFilter ignoreJava = new ClassFilter() {
    public final boolean accept(String n) {
      return !n.startsWith("java.");
    }
  };
  // system classes are looked up through the name filter above
  private static final ClassPath systemClassClassPath = new FilterClassPathWrapper(new RestrictedClassClassPath(), pickPackagesForNames);

  private static ClassPath ignoreJava(ClassPath p) {
    return new FilterClassPathWrapper(p, ignoreJava);
  }

  private static void reportCBPFailure(final Throwable e, final CtClass cc, final ClassLoader loader,
          final String cName) {
  // Runs the lookup with this code's own permissions, because it reads resources, makes a method
  // accessible and starts a thread.
  AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        doReportCBPFailure(e, cc, loader, cName);
        return null;
      }
    });
  }

  /**
   * Finds a jar name and version for the failing class, then reports asynchronously. For
   * "jar:file:/lib/foo-1.2.jar!/com/a/B.class", the file part is cut before ".jar" and after the
   * last '/', giving "foo-1.2".
   */
  static void doReportCBPFailure(final Throwable e, final CtClass cc, ClassLoader loader, final String cName) {
    if (loader == null) {
      // we cannot find it
      return;
    }
    String version = null;
    String artifactId = null;
    // analyze the resource path to the class
    URL classUrl = loader.getResource(cName.replace(".", "/").concat(".class"));
    // Only jar URLs whose file part contains ".jar" are analyzed; others go straight to the class
    // loader fallback.
    if (classUrl != null && "jar".equals(classUrl.getProtocol()) && classUrl.getFile().lastIndexOf(".jar") != -1) {
      String file = classUrl.getFile().substring(0, classUrl.getFile().lastIndexOf(".jar"));
      // take the jar's file name without the extension
      artifactId = file.substring(file.lastIndexOf('/') + 1);
      // find the accompanying MANIFEST.MF
      try {
        // A jar without a manifest gives null, and version then stays unset.
        Manifest manifest = ((JarURLConnection)classUrl.openConnection()).getManifest();
        if (manifest != null) {
          Attributes attrs = manifest.getMainAttributes();
          // extracting version
          String implVersion = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
          // Implementation-Version is preferred, with Specification-Version as the fallback.
          version =
              implVersion == null ? attrs.getValue(Attributes.Name.SPECIFICATION_VERSION) : implVersion;
        }
      } catch (IOException e1) {
        log.warn("Got error while trying to determine package/filename via jar for '" + cName + "'", e1);
      }
    }
    // fall back to the package information known to the class loader
    if (artifactId == null || version == null) {
      try {
        // the method is not public, so make it accessible
        Method getPackage = ClassLoader.class.getDeclaredMethod("getPackage", String.class);
        getPackage.setAccessible(true);
        Package p =
            (Package) getPackage.invoke(loader, cc.getPackageName());
        // Only values still missing are filled, so the jar-derived ones win.
        if (version == null) {
          version =
              p.getImplementationVersion() != null ? p.getImplementationVersion()
                  : p.getSpecificationVersion();
        }
        if (artifactId == null) {
          artifactId =
              p.getImplementationTitle() != null ? p.getImplementationTitle() : p
                  .getSpecificationTitle();
        }
      } catch (Exception e1) {
        log.warn("Got error while trying to determine package/filename via classloader for '" + cName +"'", e1);
      }
    }
    // A daemon thread, so reporting neither blocks class loading nor keeps the JVM alive.
    Thread t = new Thread(new ErrorReporter(e, version, artifactId));
    t.setName("rebel-error-reporter");
    t.setDaemon(true);
    t.start();
  }

}
