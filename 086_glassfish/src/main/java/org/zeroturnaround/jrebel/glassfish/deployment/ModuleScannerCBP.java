/*
 * Patches the module scanner in two ways. When a jar or directory is added, every directory or jar
 * that the integration's class-path mapping gives for that path is scanned too. While the
 * "gfejb-rescan-modules" monitor is active, the jar itself is skipped. getElements records the
 * classes it reports and, during a rescan, leaves out those already known. Class events drop
 * single classes from that record so they are reported again.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleScannerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");

    processScanning(ctClass);
    processScanResult(cp, ctClass);
  }

  private void processScanning(CtClass ctClass) throws Exception {
    // The lookup is by name only, and the copies are taken before the bodies are replaced, so the
    // originals stay callable.
    CtMethod addScanJar = ctClass.getDeclaredMethod("addScanJar");
    ctClass.addMethod(CtNewMethod.copy(addScanJar, "__addScanJar", ctClass, null));

    CtMethod addScanDirectory = ctClass.getDeclaredMethod("addScanDirectory");
    ctClass.addMethod(CtNewMethod.copy(addScanDirectory, "__addScanDirectory", ctClass, null));

    // Mapped sources go to the copied __addScan methods, not the patched ones, so a mapped path is
    // not mapped again. With null sources nothing happens, and entries with patterns or of other
    // types are logged and skipped.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrScanMapped(File root) {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-ModuleScanner\");" +
      "log.info(\"Scanning path: {}\", $1);" +
      "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);" +
      "if (sources != null) {" +
      "for (int i = 0; i < sources.length; i++) {" +
      "RebelSource rs = sources[i];" +
      "log.info(\"Found mapping to: {}\", rs);" +
      "if (rs.hasPatterns()) {" +
      "log.warn(\"Mapping with pattern is not supported yet here!\");" +
      "} else {" +
      " if (rs.isDir()) {" +
      " __addScanDirectory(rs.getFile());" +
      " } else if (rs.isJar()) {" +
      " __addScanJar(rs.getFile());" +
      " } else {" +
      " log.info(\"Mapping of unsupported type is skipped!\");" +
      " }" +
      "}" +
      "}" +
      "}" +
      "}",
      ctClass
    ));

    // Mapped sources are still scanned during a rescan; only the jar itself is skipped while the
    // monitor is active.
    addScanJar.setBody("{" + 
      " jrScanMapped($1);" +
      " String monitorId = \"gfejb-rescan-modules\";" + 
      " if (MonitorUtil.isActive(monitorId)) {" +
      " Logger log = LoggerFactory.getLogger(\"GlassFish-ModuleScanner\");" +
      " log.info(\"Skipped scanning jar: {}\", $1);" +
      " } else {" + 
      " __addScanJar($$);" + 
      " }" +
      "}");

    addScanDirectory.setBody("{" +
      " jrScanMapped($1);" +
      " __addScanDirectory($$);" +
      "}");
  }

  private void processScanResult(ClassPool cp, CtClass ctClass) throws Exception {
    ctClass.addInterface(
      cp.get((classEventListenerClass == null ? classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName())
    );

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }

    // A WeakUtil hash set wrapped by Collections.synchronizedSet, shared by getElements and the
    // class event callback.
    ctClass.addField(CtField.make("private final Set __knownClasses = " +
      "Collections.synchronizedSet(" +
      (weakUtilClass == null ? weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil") : weakUtilClass).getName() +
      ".createWeakHashSet());",
      ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return PRIORITY_CORE - 500;" +
      "}",
      ctClass
    ));

    // Any event for a class removes it, so a reloaded class counts as new on the next rescan.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
      "  __knownClasses.remove(klass);" +
      "}",
      ctClass
    ));

    // A copy of the original result is returned. For example, if the first scan under the
    // annotation monitor records {A, B} and a rescan later finds {A, B, C}, it returns {C}, or {A,
    // C} if A had an event in between. The set's own lock is held while removeAll reads it, as
    // iterating a synchronized set requires.
    ctClass.getDeclaredMethod("getElements").insertAfter(
      "{" +
      "  Set result = new HashSet($_);" +
      "  String annotationMonitorId = \"gfejb-rescan-annotation\";" +
      "  if (MonitorUtil.isActive(annotationMonitorId)) {" +
      "    synchronized(__knownClasses) {" +
      "      String rescanMonitorId = \"gfejb-rescan-modules\";" +
      "      if (MonitorUtil.isActive(rescanMonitorId)) {" +
      "        result.removeAll(__knownClasses);" +
      "      }" +
      "    }" +
      "    __knownClasses.addAll($_);" +
      "  }" +
      "  return result;" +
      "}"
    );
  }

  static Class classEventListenerClass;
  static Class weakUtilClass;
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
