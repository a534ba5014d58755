/*
 * A javassist MethodHandler around an archive object that overlays JRebel classpath and web
 * sources on its exists and entries calls and passes every other call to the target. While the
 * MONITOR_KEY monitor is active, all calls go straight to the target. The constructor probes the
 * target's own exists("WEB-INF/classes") to decide whether the archive is a war; in a war, names
 * from classpath sources carry the "WEB-INF/classes/" prefix. resolveToRebelUrl maps an entry name
 * to a file URL inside the sources.
 */
package org.zeroturnaround.jrebel.core.weld.glassfish;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class ArchiveProxyHandler implements MethodHandler {

  public static final String MONITOR_KEY = "weld2-ArchiveProxyHandler-transparent";

  private final static Logger log = LoggerFactory.getLogger("Weld2");

  private final RebelSource[] rebelClasspathSources;
  private final RebelSource[] rebelWebSources;
  private final Object target;
  private final boolean isWarBDA;

  /**
   * Null source arrays become empty arrays, so the loops below need no null checks.
   */
  ArchiveProxyHandler(Object target, RebelSource[] rebelSources, RebelSource[] rebelWebSources) {
    this.target = target;
    this.rebelClasspathSources = rebelSources != null ? rebelSources : new RebelSource[0];
    this.rebelWebSources = rebelWebSources != null ? rebelWebSources : new RebelSource[0];
    this.isWarBDA = isWarBDA(target);
  }

  private static boolean isWarBDA(Object target) {
    try {
      // getDeclaredMethod finds exists only when the target's own class declares it; otherwise the
      // error is logged and the archive is treated as not a war.
      Method m = target.getClass().getDeclaredMethod("exists", String.class);
      return (Boolean)m.invoke(target, "WEB-INF/classes");
    }
    catch (NoSuchMethodException e) {
      log.error("isWarBDA failed on {} with {}", target, e);
    }
    catch (InvocationTargetException e) {
      log.error("isWarBDA failed on {} with {}", target, e);
    }
    catch (IllegalAccessException e) {
      log.error("isWarBDA failed on {} with {}", target, e);
    }
    return false;
  }

  @Override
  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args)
      throws Throwable {
    if (MonitorUtil.isActive(MONITOR_KEY)) {
      // Inside the monitor, the target answers without rebel sources.
      return thisMethod.invoke(target, args);
    }
    if ("exists".equals(thisMethod.getName())) {
      if (existsInRebelSources((String) args[0])) {
        // A name that is not in the rebel sources falls through to the target's own exists.
        return true;
      }
    }
    else if ("entries".equals(thisMethod.getName())) {
      Set<String> items = entries();
      // Rebel entries come first; the LinkedHashSet keeps that order and drops target entries
      // already listed.
      items.addAll(Collections.list((Enumeration<String>) thisMethod.invoke(target, args)));
      return Collections.enumeration(items);
    }
    return thisMethod.invoke(target, args);
  }

  /**
   * In a war, a name without the prefix, such as "a/B.class", is checked only in web sources;
   * outside a war the prefix is empty, so every name is checked in both.
   */
  private boolean existsInRebelSources(String name) throws IOException {
    // In a war the classpath lookup strips WEB-INF/classes/, so exists("WEB-INF/classes/a/B.class")
    // checks <dir>/a/B.class; web sources get the name unchanged.
    String prefix = getPrefix();
    return (name.startsWith(prefix) && getIn(rebelClasspathSources, name.substring(prefix.length())) != null)
        || getIn(rebelWebSources, name) != null;
  }

  /**
   * Example: in a war, a classpath source dir /x with /x/a/B.class lists
   * "WEB-INF/classes/a/B.class"; a web source lists the same file as "a/B.class".
   */
  public Set<String> entries() {
    Set<String> enums = new LinkedHashSet<String>();
    for (RebelSource rebelSource : rebelClasspathSources) {
      getListOfFiles(rebelSource, rebelSource.getDir(), enums, getPrefix());
    }
    for (RebelSource rebelSource : rebelWebSources) {
      getListOfFiles(rebelSource, rebelSource.getDir(), enums, "");
    }
    return enums;
  }

  private String getPrefix() {
    return isWarBDA ? "WEB-INF/classes/" : "";
  }

  private void getListOfFiles(RebelSource rebelSource, File directory, Set<String> files,
      String prefix) {
    if (directory == null || !directory.isDirectory()) {
      return;
    }
    File[] fileList = directory.listFiles();
    if (fileList == null) {
      return;
    }
    for (File aList : fileList) {
      // The name is taken relative to the source root; the +1 drops the separator, and separators
      // become '/'.
      String fileName = aList.getAbsolutePath()
          .substring(rebelSource.getDir().getAbsolutePath().length() + 1)
          .replace(File.separatorChar, '/');
      if (fileName.equals("META-INF/MANIFEST.MF")) {
        continue;
      }
      // Filter according to patterns
      if (rebelSource.acceptPath(fileName)) {
        // Directories that pass acceptPath are listed as entries too.
        files.add(prefix + fileName);
      }
      // Recursive if it's a directory
      getListOfFiles(rebelSource, aList, files, prefix);
    }
  }

  public URL resolveToRebelUrl(String name) {
    // Unlike exists, this adds the war prefix before the classpath lookup, so in a war "a/B.class"
    // is looked up as "WEB-INF/classes/a/B.class" under each classpath source dir.
    File resolved = getIn(rebelClasspathSources, getPrefix() + name);

    if (resolved == null) {
      resolved = getIn(rebelWebSources, name);
    }

    if (resolved != null) {
      try {
        return resolved.toURI().toURL();
      }
      catch (MalformedURLException e) {
        log.error("Failed to expand archive {} URI to URL", resolved, e);
      }
    }
    // Null when neither source kind has the file or the URL conversion failed.
    return null;
  }

  /**
   * Returns the first source, in array order, that accepts the name and has an existing file for
   * it.
   */
  private File getIn(RebelSource[] rebelSources, String name) {
    for (RebelSource rebelSource : rebelSources) {
      if (rebelSource.acceptPath(name)) {
        File input = new File(rebelSource.getDir(), name.replace('/', File.separatorChar));
        if (input.exists()) {
          return input;
        }

      }
    }
    return null;
  }
}
