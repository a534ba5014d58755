/*
 * Patches a zip-based class finder through the CBPs builder and does nothing if the class has no
 * entries method. Each leaf constructor fills a new rebelDirs field with one DirectoryClassFinder
 * per rebel class path source found for the finder's path, or with an empty array when none are
 * found. After entries returns, a non-empty rebelDirs makes it return a RebelEnumeration. That
 * enumeration lists the rebel directories first and the original entries after, and the current
 * scanned-paths tracker decides which directories are read.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds the rebel class path directories of a zip based class finder to the
 * entries it enumerates.
 */
public class ZipClassFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    // The empty-array fallback keeps rebelDirs.length readable in entries, and each directory's
    // class path is added in the same order as its entries, because RebelEnumeration pairs them by
    // position.
    CBPs.process(cp, ctClass).skipIfNoMethod("entries")
      .importPackage("java.io")
      .importPackage("java.util")
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("weblogic.utils.classloaders")
      .importPackage("weblogic.utils.enumerations")
      .importPackage("org.zeroturnaround.javarebel.integration.weblogic")
      .importPackage("org.zeroturnaround.javarebel.weblogic")
      .addField("private final DirectoryClassFinder[] rebelDirs;")
      .insertAfterLeafCtors( 
          "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(path));" +
          "if (sources != null) {" +
          "  rebelDirs = new DirectoryClassFinder[sources.length];" +
          "  for (int i = 0; i < sources.length; i++) {" + 
          "    rebelDirs[i] = new DirectoryClassFinder(sources[i].getFile());" + 
          "  }" +
          "} else {" +
          "  rebelDirs = new DirectoryClassFinder[0];" +
          "}"
      )
      .insertAfter("entries", 
          "if (rebelDirs.length > 0) { " +
          "  ArrayList entriesEnums = new ArrayList(); " +
          "  ArrayList rebelSourcePaths = new ArrayList(); " +
          "  for (int i = 0; i < rebelDirs.length; i++) { " +
          "    rebelSourcePaths.add(rebelDirs[i].getClassPath()); " +
          "    entriesEnums.add(rebelDirs[i].entries()); " +
          "  } " +
          "  return new RebelEnumeration(entriesEnums, (Enumeration) $_, rebelSourcePaths, JrScannedPathsTrackerUtil.currentTracker()); " +
          "}");
  }
}
