/*
 * Gives a VFS resource loader a file monitor over its root directory and its rebel source
 * directories, reports changes through RefreshableModule, and adds directories from those sources
 * to the package paths it returns. Every constructor that calls super sets the two new final
 * fields. jrCanRefresh and jrDoRefresh then read the adapter, and getPaths appends the source
 * paths to its result. ModuleClassLoaderCBP polls the jrDoRefresh of loaders such as this one.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * org.jboss.as.server.deployment.module
 * Monitors the loader's root and its rebel.xml directories and adds their packages to the loader's paths.
 */
public class VFSResourceLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(final ClassPool pool, ClassLoader loader, final CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    pool.importPackage("java.io");
    pool.importPackage("java.util");
    pool.importPackage("org.jboss.vfs");

    // Both final fields are assigned only in the code inserted after the super-calling
    // constructors. The adapter stays null when the root is not a directory and there are no rebel
    // sources, so such a loader cannot refresh.
    cc.addField(CtField.make("private final RebelSource[] rebelSources;", cc));
    cc.addField(CtField.make("private final FileMonitorAdapter adapter;", cc));
    CtConstructor[] cs = cc.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      CtConstructor c = cs[i];
      if (c.callsSuper()) {
        c.insertAfter("rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());" +
          "File file = ResourceUtils.getFile(rootUrl);" +
          "if (file.isDirectory() || rebelSources != null && rebelSources.length > 0) {" +
          "  adapter = new FileMonitorAdapter(true);" +
          "  adapter.addRecursiveDir(file);" +
          "  if (rebelSources != null) {" +
          "    for (int i = 0; i < rebelSources.length; i++){" +
          "      RebelSource source = rebelSources[i];" +
          "      adapter.addRecursiveDir(source.getDir());" +
          "    }" +
          "  }" +
          "} else {" +
          "  adapter = null;" +
          "}");
      }
    }

    cc.addInterface(pool.get(RefreshableModule.class.getName()));
    // Only a loader with a monitor takes part in the refresh, because ModuleClassLoaderCBP keeps
    // loaders whose jrCanRefresh is true.
    cc.addMethod(CtMethod.make("public boolean jrCanRefresh() {" +
      "  return adapter != null;" +
      "}", cc));

    // Without an adapter this returns false; otherwise the monitor's isDirty decides.
    cc.addMethod(CtMethod.make("public boolean jrDoRefresh() {" +
      "  if (adapter == null) {" +
      "    return false;" +
      "  }" +
      "  return adapter.isDirty();" +
      "}", cc));

    // $_ is the set that getPaths returns. For each source path that is a directory, its path
    // relative to the source directory is added unless already present; for example, the directory
    // "com/x" under a source directory adds "com/x". Paths that are plain files are skipped.
    cc.getDeclaredMethod("getPaths").insertAfter("if (rebelSources != null) {" +
      "  for (int i = 0; i < rebelSources.length; i++) {" +
      "    RebelSource source = rebelSources[i];" +
      "    File rebelDir = source.getDir();" +
      "    VirtualFile vfsRebelDir = VFS.getChild(rebelDir.getPath());" +
      "    Set rebelPaths = source.getAllPaths();" +
      "    for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
      "      String filePath = (String) iter.next();" +
      "      File rebelFile = new File(rebelDir, filePath);" +
      "      if (rebelFile.isDirectory()) {" +
      "        VirtualFile newVF = VFS.getChild(rebelFile.getPath());" +
      "        String newPackage = newVF.getPathNameRelativeTo(vfsRebelDir);" +
      "        if (!$_.contains(newPackage)) {" +
      "          $_.add(newPackage);" +
      "        }" +
      "      }" +
      "    }" +
      "  }" +
      "}");
  }

}
