package org.zeroturnaround.jrebel.weld1.weblogic;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

/**
 * WebLogic helpers called from the code that CDIModuleExtensionCBP puts into CDIModuleExtension.
 */
public class WLUtils {

  private static final String WEB_INF_CLASSES = "WEB-INF/classes/";

  /**
   * The rebel.xml class path sources of a module's root files (directories or archives).
   */
  public static RebelSource[] getRebelSources(File[] rootFiles) {
    Set<RebelSource> result = new LinkedHashSet<RebelSource>();
    if (rootFiles != null) {
      for (File root : rootFiles) {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
        if (sources != null) {
          for (RebelSource source : sources) {
            result.add(source);
          }
        }
      }
    }
    return result.toArray(new RebelSource[result.size()]);
  }

  /**
   * The war's entries followed by a WEB-INF/classes entry for every class file in the rebel.xml
   * directories of the companion being built on this thread.
   */
  public static Iterator appendRebelWebInfClasses(Iterator entries) {
    JrInjectionArchiveCompanion companion = JrInjectionArchiveCompanion.current();
    if (companion == null || companion.getRebelSources().length == 0) {
      return entries;
    }
    List<Object> result = new ArrayList<Object>();
    while (entries.hasNext()) {
      result.add(entries.next());
    }
    for (RebelSource source : companion.getRebelSources()) {
      if (source.getDir() != null) {
        addClassEntries(source.getDir(), WEB_INF_CLASSES, result);
      }
    }
    return result.iterator();
  }

  private static void addClassEntries(File dir, String prefix, List<Object> result) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        addClassEntries(file, prefix + file.getName() + "/", result);
      } else if (file.getName().endsWith(".class")) {
        result.add(new ZipEntry(prefix + file.getName()));
      }
    }
  }
}
