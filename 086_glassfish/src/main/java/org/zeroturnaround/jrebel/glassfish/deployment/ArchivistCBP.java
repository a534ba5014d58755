/*
 * Rewrites the archivist class so its annotation pass can be run again later for the same bundle.
 * process first adds empty jrSetArchivist and jrRevalidate methods to the descriptor classes in
 * the pool so the generated source compiles, then adds a per-thread __context and
 * setBundleClassLoader. It then picks one of two layouts by probing which archive type the pool
 * has. In both, readAnnotations is copied to __readAnnotations and replaced by a wrapper that
 * keeps its arguments in __context for the length of the call. The wrapped processAnnotations,
 * running inside that call, hands the archivist and the argument map to the bundle descriptor, and
 * rereadAnnotations later replays __readAnnotations from that map.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ArchivistCBP extends JavassistClassBytecodeProcessor {

  private static final String ARCHIVE = "ARCHIVE";
  private static final String ROOT_DEPLOYMENT = "ROOT_DEPLOYMENT";
  private static final String EXTENSIONS = "EXTENSIONS";

  private void prepareDependencies(
    ClassPool cp,
    ClassLoader cl
  )
    throws Exception
  {
    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.BundleDescriptor");
    ebdClass.addMethod(
      CtNewMethod.make("public void jrSetArchivist(Archivist __archivist, Map __archivistData) {}", ebdClass)
    );

    CtClass rddClass;
    // RootDeploymentDescriptor sits in one of two packages depending on the server layout, so the
    // second package is tried only when the first is absent.
    try {
      rddClass = cp.get("com.sun.enterprise.deployment.RootDeploymentDescriptor");
    } catch (NotFoundException nfe) {
      rddClass = cp.get("org.glassfish.deployment.common.RootDeploymentDescriptor");
    }
    rddClass.addMethod(
      CtNewMethod.make("public void jrRevalidate() {}", rddClass)
    );
  }

  public void process(
    ClassPool cp,
    ClassLoader cl,
    CtClass ctClass
  )
    throws Exception
  {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("com.sun.enterprise.loader");
    cp.importPackage("org.glassfish.apf.impl");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    prepareDependencies(cp, cl);

    // Thread-local, so readAnnotations calls on different threads each see only their own argument
    // map.
    ctClass.addField(CtField.make("private static final ThreadLocal __context = new ThreadLocal();", ctClass));
    // Yields true only when desc is a BundleDescriptor with a non-null class loader, which then
    // replaces the archivist's classLoader field. Every other case, including a RuntimeException
    // while reading the loader, is logged and yields false so the caller skips the rescan.
    ctClass.addMethod(CtNewMethod.make("public boolean setBundleClassLoader(RootDeploymentDescriptor desc) {" +
    "Logger log = LoggerFactory.getLogger(\"GlassFish-Archivist\");" +
    "try {" +
    "if (desc instanceof BundleDescriptor) {" +
    "log.info(\"Trying bundle ClassLoader instead of original for: {}\", desc.getName());" +
    "ClassLoader cl = desc.getClassLoader();" +
    "if (cl != null) {" +
    "classLoader = cl;" +
    "return true;" +
    "}" +
    "log.info(\"Missing bundle ClassLoader for: {}\", desc.getName());" +
    "}" +
    "} catch (RuntimeException e) {" +
    "log.error(null, e);" +
    "}" +
    "log.info(\"ClassLoader is unknown, skipping rescan!\");" +
    "return false;" +
    "}", ctClass));

    // Probe order picks the layout: ReadableArchive first, then AbstractArchive. When neither
    // exists, an empty rereadAnnotations is still added so calls to it resolve and do nothing.
    try {
      cp.get("org.glassfish.api.deployment.archive.ReadableArchive");
      processGf3(cp, ctClass);
    } catch (NotFoundException nfe) {
      try {
        cp.get("com.sun.enterprise.deployment.deploy.shared.AbstractArchive");
        processGf2(cp, ctClass);
      } catch (NotFoundException nfe2) {
        ctClass.addMethod(CtNewMethod.make(
          "public void rereadAnnotations(Map archivistData) {}",
          ctClass
        ));
      }
    }
  }

  private void processGf3(
    ClassPool cp,
    CtClass ctClass
  )
    throws NotFoundException, CannotCompileException
  {
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage("org.glassfish.deployment.common");

    CtMethod origMethod;
    try {
      // Signature types are resolved by name; mapClass is loaded once and cached, and its name is
      // java.util.Map. The catch retries with the other RootDeploymentDescriptor package.
      origMethod = ctClass.getDeclaredMethod(
        "readAnnotations",
        cp.get(new String[] {
          "org.glassfish.api.deployment.archive.ReadableArchive",
          "com.sun.enterprise.deployment.RootDeploymentDescriptor",
          (mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass).getName()
        })
      );
    } catch (NotFoundException nfe) {
      origMethod = ctClass.getDeclaredMethod(
        "readAnnotations",
        cp.get(new String[] {
          "org.glassfish.api.deployment.archive.ReadableArchive",
          "org.glassfish.deployment.common.RootDeploymentDescriptor",
          (mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass).getName()
        })
      );
    }

    // The copy keeps the original body under a new name and must be added before setBody below,
    // because the replacement body calls __readAnnotations and would not compile without it.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__readAnnotations", ctClass, null);
    ctClass.addMethod(copyMethod);

    // For readAnnotations(a, r, e) the map becomes {ARCHIVE: a, ROOT_DEPLOYMENT: r, EXTENSIONS:
    // e}. The finally block clears the context even when the original throws, so
    // processAnnotations calls outside this window attach nothing.
    origMethod.setBody(
      "{" +
      "Map m = new HashMap();" +
      "m.put(\"" + ARCHIVE + "\", $1);" +
      "m.put(\"" + ROOT_DEPLOYMENT + "\", $2);" +
      "m.put(\"" + EXTENSIONS + "\", $3);" +
      "__context.set(m);" +
      "try {" +
      "return __readAnnotations($$);" +
      "} finally {" +
      "__context.set(null);" +
      "}" +
      "}"
    );

    // Calls the copied __readAnnotations directly, bypassing the wrapper, so the stored map is not
    // replaced. It runs inside the "gfejb-rescan-modules" monitor, which the module scanner checks
    // to skip jars and filter known classes. Failures are logged rather than thrown, and the
    // stopwatch and monitor are always closed.
    ctClass.addMethod(CtNewMethod.make(
      "public void rereadAnnotations(Map archivistData) {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-Archivist\");" +
      "log.info(\"Rereading annotations!\");" +
      "RootDeploymentDescriptor rdd = (RootDeploymentDescriptor) archivistData.get(\"" + ROOT_DEPLOYMENT + "\");" +
      "if (!setBundleClassLoader(rdd)) return;" +
      "ReadableArchive ra = (ReadableArchive) archivistData.get(\"" + ARCHIVE + "\");" +
      "Map m = (Map) archivistData.get(\"" + EXTENSIONS + "\");" +
      "String monitorId = \"gfejb-rescan-modules\";" +
      "MonitorUtil.enter(monitorId);" +
      "StopWatch sw = log.createStopWatch(\"rereadAnnotations\");" +
      "try {" +
      "__readAnnotations(ra, rdd, m);" +
      "rdd.jrRevalidate();" +
      "} catch (Exception e) {" +
      "log.error(null, e);" +
      "} finally { " +
      " if (sw != null) sw.stop(); " +
      " MonitorUtil.exit(monitorId);" +
      "}" +
      "}",
      ctClass
    ));

    // Same two-package fallback as for readAnnotations, here for the processAnnotations signature.
    CtMethod origProcessMethod;
    try {
      origProcessMethod = ctClass.getDeclaredMethod(
        "processAnnotations",
        cp.get(new String[] {
          "com.sun.enterprise.deployment.RootDeploymentDescriptor",
          "com.sun.enterprise.deployment.annotation.impl.ModuleScanner",
          "org.glassfish.api.deployment.archive.ReadableArchive"
        })
      );
    } catch (NotFoundException nfe) {
      origProcessMethod = ctClass.getDeclaredMethod(
        "processAnnotations",
        cp.get(new String[] {
          "org.glassfish.deployment.common.RootDeploymentDescriptor",
          "com.sun.enterprise.deployment.annotation.impl.ModuleScanner",
          "org.glassfish.api.deployment.archive.ReadableArchive"
        })
      );
    }

    CtMethod copyProcessMethod = CtNewMethod.copy(origProcessMethod, "__processAnnotations", ctClass, null);
    ctClass.addMethod(copyProcessMethod);

    // A non-null map means this call happens inside a wrapped readAnnotations on the same thread.
    // Only then is a BundleDescriptor given this archivist and the map. The original body always
    // runs.
    origProcessMethod.setBody(
      "{" +
      "Map map = (Map) __context.get();" +
      "if (map != null && $1 instanceof BundleDescriptor) {" +
      "((BundleDescriptor) $1).jrSetArchivist(this, map);" +
      "}" +
      "return __processAnnotations($$);" +
      "}"
    );
  }

  /**
   * Older layout with a two-argument readAnnotations, so the stored map has no EXTENSIONS entry.
   */
  private void processGf2(
    ClassPool cp,
    CtClass ctClass
  )
    throws NotFoundException, CannotCompileException
  {
    cp.importPackage("com.sun.enterprise.deployment.deploy.shared");

    CtMethod origMethod = ctClass.getDeclaredMethod(
      "readAnnotations", 
      cp.get(new String[] {
        "com.sun.enterprise.deployment.deploy.shared.AbstractArchive",
        "com.sun.enterprise.deployment.BundleDescriptor"
      })
    );

    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__readAnnotations", ctClass, null);
    ctClass.addMethod(copyMethod);

    origMethod.setBody(
      "{" +
      "Map m = new HashMap();" +
      "m.put(\"" + ARCHIVE + "\", $1);" +
      "m.put(\"" + ROOT_DEPLOYMENT + "\", $2);" +
      "__context.set(m);" +
      "try {" +
      "return __readAnnotations($$);" +
      "} finally {" +
      "__context.set(null);" +
      "}" +
      "}"
    );

    // After revalidating, it opens the application's generated XML directory and writes the
    // deployment descriptors into the module's embedded archive there. The same monitor and error
    // handling apply as in the other layout.
    ctClass.addMethod(CtNewMethod.make(
      "public void rereadAnnotations(Map archivistData) {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-Archivist\");" +
      "log.info(\"Rereading annotations!\");" +
      "BundleDescriptor bd = (BundleDescriptor) archivistData.get(\"" + ROOT_DEPLOYMENT + "\");" +
      "if (!setBundleClassLoader(bd)) return;" +
      "AbstractArchive aa = (AbstractArchive) archivistData.get(\"" + ARCHIVE + "\");" +
      "String monitorId = \"gfejb-rescan-modules\";" +
      "MonitorUtil.enter(monitorId);" +
      "StopWatch sw = log.createStopWatch(\"rereadAnnotations\");" +
      "try {" +
      "__readAnnotations(aa, bd);" +
      "bd.jrRevalidate();" +
      "FileArchive appArchive = new FileArchive();" +
      "appArchive.open(bd.getApplication().getGeneratedXMLDirectory());" +
      "AbstractArchive a = appArchive.getEmbeddedArchive(bd.getModuleDescriptor().getArchiveUri());" +
      "writeDeploymentDescriptors(a);" +
      "} catch (Exception e) {" +
      "log.error(null, e);" +
      "} finally { " +
      " if (sw != null) sw.stop(); " +
      " MonitorUtil.exit(monitorId);" +
      "}" +
      "}",
      ctClass
    ));

    // Here the descriptor is the first argument too, so the wrapper below treats $1 the same way.
    CtMethod origProcessMethod = ctClass.getDeclaredMethod(
      "processAnnotations",
      cp.get(new String[] {
        "com.sun.enterprise.deployment.BundleDescriptor",
        "com.sun.enterprise.deployment.deploy.shared.AbstractArchive"
      })
    );

    CtMethod copyProcessMethod = CtNewMethod.copy(origProcessMethod, "__processAnnotations", ctClass, null);
    ctClass.addMethod(copyProcessMethod);

    origProcessMethod.setBody(
      "{" +
      "Map map = (Map) __context.get();" +
      "if (map != null && $1 instanceof BundleDescriptor) {" +
      "((BundleDescriptor) $1).jrSetArchivist(this, map);" +
      "}" +
      "return __processAnnotations($$);" +
      "}"
    );
  }

  /**
   * Cache for the Map class, filled on first use by processGf3.
   */
  static Class mapClass;
  /**
   * Rethrows a missing class as NoClassDefFoundError, with the ClassNotFoundException as its
   * cause.
   */
  static Class classForName(String pClassName) {
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
