/*
 * Instruments a JBoss VFS resource loader class so it watches its exploded root directory and the
 * source directories from RebelXmlIntegrationFactory, and reports itself as a RefreshableModule.
 * The constructors build one combined watcher. jrDoRefresh polls it and keeps the changed paths in
 * a shared volatile set, and jrFinishRefresh empties that set again. getPaths is extended twice.
 * After the original body it adds package paths found under the rebel directories. Before it, a
 * short path returns only the packages of recently changed files while the recalculate monitor is
 * active.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VFSResourceLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text, not a logger: it is spliced into the injected code, so each use there
   * expands to a LoggerFactory.getLogger("Jboss") call.
   */
  private static final String LOG = LoggerFactory.class.getName() +".getLogger(\"Jboss\")";

  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    // These imports let the injected source strings use short names such as Set, Collections,
    // Watcher, RebelSource and MonitorUtil.
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.watcher");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    clazz.addField(CtField.make("private final RebelSource[] rebelSources;", clazz));
    clazz.addField(CtField.make("private final Watcher watcher;", clazz));
    // Volatile because jrDoRefresh writes it and getPaths reads it, possibly on different threads;
    // it starts empty so getPaths sees no changes before the first refresh.
    clazz.addField(CtField.make("private volatile Set latestAddedOrChangedPaths = Collections.emptySet();", clazz));

    CtConstructor[] ctors = clazz.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // Only constructors that call super get the code; a constructor delegating through this(...)
      // reaches such a constructor anyway, so the final fields are assigned exactly once.
      if (ctors[i].callsSuper()) {
        // watcher stays null unless the root is a directory or there is at least one rebel source;
        // with both, one MultiWatcher combines the unfiltered root watcher and one filtered
        // watcher per source.
        ctors[i].insertAfter(
            "rebelSources = " +
            "RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());" +
            "java.io.File file = org.zeroturnaround.javarebel.support.ResourceUtils#getFile(rootUrl);" +
            "if (file.isDirectory() || rebelSources != null && rebelSources.length > 0) {" +
            "  java.util.Collection watchers = new java.util.ArrayList();" +
            "  if (file.isDirectory()) {" +
            "    " + LOG + ".info(\"VFSResourceLoader monitoring exploded: {}\", file);" +
            "    watchers.add(DirWatcher.make(file, null));" +
            "  }" +
            "  if (rebelSources != null) {" +
            "    for (int i = 0; i < rebelSources.length; i++) {" +
            "      " + LOG + ".info(\"VFSResourceLoader monitoring: {}\", rebelSources[i].getDir());" +
            "      watchers.add(DirWatcher.make(rebelSources[i].getDir(), new RebelSourcePathFilter(rebelSources[i])));" +
            "    }" +
            "  }" +
            "  watcher = MultiWatcher.make(watchers);" +
            "} else {" +
            "  watcher = null;" +
            "}");
      }
    }

    // jrCanRefresh is false exactly when no watcher was built, which lets callers tell apart a
    // loader with nothing to watch.
    clazz.addInterface(pool.get(RefreshableModule.class.getName()));
    clazz.addMethod(CtMethod.make(
      "public boolean jrCanRefresh() {" +
      "  return watcher != null;" +
      "}", clazz));

    // Returns true only when the watcher reports at least one added or changed path; those paths
    // replace the previous set rather than being merged into it.
    clazz.addMethod(CtMethod.make(
        "public boolean jrDoRefresh() {" +
        "  if (watcher == null) {" +
        "    return false;" +
        "  }" +
        "  Set newPaths = watcher.getAddedOrChangedPaths();" +
        "  if (newPaths.size() > 0) {" +
        "    latestAddedOrChangedPaths = newPaths;" +
        "    return true;" +
        "  }" +
        "  return false;" +
        "}", clazz));

    // Clearing the set means later getPaths calls made outside a refresh see no pending changes.
    clazz.addMethod(CtMethod.make(
        "public void jrFinishRefresh() {" +
        "  latestAddedOrChangedPaths = Collections.emptySet();" +
        "}", clazz));

    CtMethod getPaths = clazz.getDeclaredMethod("getPaths");
    // $_ is the list the original getPaths returned; each directory under a rebel source is added
    // as its path relative to that source's root, and entries already present are skipped.
    getPaths.insertAfter(
        "if (rebelSources != null) {" +
        "  for (int i = 0; i < rebelSources.length; i++) {" +
        "    java.io.File rebelDir = rebelSources[i].getDir();" +
        "    org.jboss.vfs.VirtualFile vfsRebelDir = org.jboss.vfs.VFS.getChild(rebelDir.getPath());" +
        "    java.util.Set rebelPaths = rebelSources[i].getAllPaths();" +
        "    for (java.util.Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
        "      String filePath = (String) iter.next();" +
        "      java.io.File rebelFile = new java.io.File(rebelDir, filePath);" +
        "      if (rebelFile.isDirectory()) {" +
        "        org.jboss.vfs.VirtualFile newVF = org.jboss.vfs.VFS.getChild(rebelFile.getPath());" +
        "        String newPackage = newVF.getPathNameRelativeTo(vfsRebelDir);" +
        "        if (!$_.contains(newPackage)) {" +
        "          $_.add(newPackage);" +
        "        }" +
        "      }" +
        "    }" +
        "  }" +
        "}");

    // Runs ahead of the original body and returns instead of it. Each changed path is cut at its
    // last slash repeatedly: "a/b/C.class" adds "a/b" then "a", and the loop stops when no slash
    // is left; it breaks early when a prefix is already listed, since that prefix's parents were
    // added with it.
    getPaths.insertBefore(
        "if (MonitorUtil.isActive(\"moduleClassLoader.recalculate\")) {" +
        "  List result = new ArrayList();" +
        "  for (Iterator iter = latestAddedOrChangedPaths.iterator(); iter.hasNext();) {" +
        "    String p = (String) iter.next();" +
        "    for (int packEnd = p.lastIndexOf('/'); packEnd > 0; packEnd = p.lastIndexOf('/')) {" +
        "      p = p.substring(0, packEnd);" +
        "      if (result.contains(p)) {" +
        "        break;" +
        "      } else {" +
        "        result.add(p);" +
        "      }" +
        "    }" +
        "  }" +
        "  return result;" +
        "}");
  }

}
