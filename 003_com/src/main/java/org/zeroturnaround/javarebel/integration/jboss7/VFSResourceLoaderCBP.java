/*
 * Makes the JBoss VFS resource loader watch its root and rebel.xml source directories for changes
 * through a file monitor adapter. The loader implements RefreshableModule on top of that adapter.
 * It also makes getPaths report the directories under those sources, so packages that exist only
 * there are found too.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class VFSResourceLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * This holds Java source text, not a logger: the expression is spliced into the injected
   * snippets.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Jboss\")";
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addField(CtField.make("private final org.zeroturnaround.javarebel.RebelSource[] rebelSources;", ctClass));
    ctClass.addField(CtField.make("private final org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter adapter;", ctClass));

    CtConstructor ctCons[] = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctCons.length; ++i) {
      // Only constructors that call super are patched, so each final field gets exactly one
      // assignment even when constructors delegate to this(...).
      if (ctCons[i].callsSuper()) {
        // initialize the file monitor adapter for the root and the rebel source dirs
        ctCons[i].insertAfter("rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());" +
            "java.io.File file = org.zeroturnaround.javarebel.support.ResourceUtils#getFile(rootUrl);" +
            "if (file.isDirectory() || rebelSources != null && rebelSources.length > 0) {" +
            "  adapter = new org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter(true);" +
            LOG + ".trace(\"VFSResourceLoader monitoring: {}\", file);" +
            "  adapter.addRecursiveDir(file);" +
            "  if (rebelSources != null) {" +
            "    for (int i = 0; i < rebelSources.length; i++){" +
            "  " + LOG + ".trace(\"VFSResourceLoader monitoring: {}\", rebelSources[i].getDir());" +
            "      adapter.addRecursiveDir(rebelSources[i].getDir());" +
            "    }" +
            "  }" +
            "} else {" +
            "  adapter = null;" +
            "}");
      }
    }

    ctClass.addInterface(cp.get(org.zeroturnaround.javarebel.integration.jboss7.RefreshableModule.class.getName()));

    CtMethod ctm = CtMethod.make("public boolean jrCanRefresh() {" +
        "  return adapter != null;" +
        "}", ctClass);
    ctClass.addMethod(ctm);
    // With no adapter this reports false; otherwise it returns whether the monitor has seen
    // changes.
    ctm = CtMethod.make("public boolean jrDoRefresh() {" +
        "  if (adapter == null) {" +
        "    return false;" +
        "  }" +
        "  return adapter.isDirty();" +
        "}", ctClass);
    ctClass.addMethod(ctm);

    CtMethod ctmGetPaths = ctClass.getDeclaredMethod("getPaths");
    // After the original body, this adds the relative path of every directory listed under each
    // rebel source, such as com/acme for rebelDir/com/acme, unless the result already holds it.
    ctmGetPaths.insertAfter("if (rebelSources != null) {" +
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
  }

}
