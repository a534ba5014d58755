/*
 * Wraps a GlassFish archive so that a javassist proxy of it also reports files from rebel source
 * directories. The handler answers "exists" calls and merges "entries" results from those
 * directories with the archive's own, and forwards every other call to the real archive by
 * reflection. In a war, class path sources are matched under a WEB-INF/classes/ prefix, while web
 * sources are matched at the archive root. resolveToRebelUrl turns a relative path into a file
 * URL, trying class path sources before web sources.
 */
package org.zeroturnaround.javarebel.weld.glassfish;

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

/**
 * Proxy handler that exposes the rebel.xml sources through a GlassFish archive.
 */
public class ArchiveProxyHandler implements MethodHandler {

  /**
   * While a monitor under this key is active, invoke forwards every call unchanged to the target
   * and skips all rebel source lookups.
   */
  public static final String MONITOR_KEY = "weld2-ArchiveProxyHandler-transparent";

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private final Object target;
  
  private final RebelSource[] rebelWebSources;
  
  private final RebelSource[] rebelClasspathSources;
  
  /**
   * Computed once in the constructor; it fixes the prefix that getPrefix returns for the handler's
   * lifetime.
   */
  private final boolean isWarBDA;

  ArchiveProxyHandler (Object target, RebelSource[] rebelClasspathSources, RebelSource[] rebelWebSources) {
    this.target = target;
    // A null array is replaced by an empty one, so the loops below never need a null check.
    this.rebelClasspathSources = rebelClasspathSources == null ? new RebelSource[0] : rebelClasspathSources;
    this.rebelWebSources = rebelWebSources == null ? new RebelSource[0] : rebelWebSources;
    this.isWarBDA = isWarBDA(target);
  }

  // an archive that contains WEB-INF/classes is treated as a war
  private static boolean isWarBDA(Object archive){
    try {
      // getDeclaredMethod sees only methods declared on the archive's own class, not inherited
      // ones, so an inherited exists ends in the NoSuchMethodException branch.
      Method exists = archive.getClass().getDeclaredMethod("exists", String.class);
      return (Boolean) exists.invoke(archive, "WEB-INF/classes");
    } catch (NoSuchMethodException e){
      log.error("isWarBDA failed on {} with {}", archive, e);
    } catch (InvocationTargetException e){
      log.error("isWarBDA failed on {} with {}", archive, e);
    } catch (IllegalAccessException e){
      log.error("isWarBDA failed on {} with {}", archive, e);
    }
    // Any reflective failure counts the archive as a non-war, which gives an empty prefix.
    return false;
  }

  @Override
  public Object invoke(Object self, Method overridden, Method forwarder, Object[] args) throws Throwable {
      
    // pass calls straight through while the monitor is active
    if (MonitorUtil.isActive(MONITOR_KEY)) {
      return overridden.invoke(target, args);
    }

    // A miss in the rebel sources is not final: control falls through to the target, so the
    // archive can still answer true.
    if ("exists".equals(overridden.getName())) {
      if (existsInRebelSources((String) args[0])) {
        return true;
      }
    } else if ("entries".equals(overridden.getName())) {
      // Rebel entries go in first and the archive's entries are appended; the LinkedHashSet keeps
      // that order and drops repeated names.
      Set<String> set = entries();
      set.addAll(Collections.list((Enumeration<String>) overridden.invoke(target, args)));
      return Collections.enumeration(set);
    }

    return overridden.invoke(target, args);
  }

  /**
   * Looks for the path in the rebel sources.
   */
  public boolean existsInRebelSources(String path) throws IOException {
    // Class path sources are looked up with the WEB-INF/classes prefix removed for a war,
    // web sources with the path as given
    String prefix = getPrefix();
    // In a war, "WEB-INF/classes/com/A.class" is looked up as "com/A.class" in class path sources
    // and in full in web sources; without a war the prefix is empty, so every path is tried in
    // both.
    return (path.startsWith(prefix) && existsIn(rebelClasspathSources, path.substring(prefix.length()).replace('/', File.separatorChar))) || existsIn(rebelWebSources, path.replace('/', File.separatorChar));
  }

  private boolean existsIn(RebelSource[] sources, String path) {
    for (RebelSource rebelSource : sources) {
      // The file must exist under the source directory and also pass that source's acceptPath
      // filter; the first source that matches ends the search.
      if (new File(rebelSource.getDir(), path).exists() && rebelSource.acceptPath(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists the entries of the rebel sources, which are put
   * before the real entries of the archive.
   */
  public Set<String> entries() {
    Set<String> entries = new LinkedHashSet<String>();
    for (RebelSource rebelSource : rebelClasspathSources) {
      getListOfFiles(rebelSource.getDir(), entries, rebelSource.getDir(), getPrefix());
    }
    for (RebelSource rebelSource : rebelWebSources) {
      getListOfFiles(rebelSource.getDir(), entries, rebelSource.getDir(), "");
    }
    return entries;
  }

  private String getPrefix() {
    // The trailing slash is part of the prefix, so the substring taken in existsInRebelSources
    // also drops the slash.
    return isWarBDA ? "WEB-INF/classes/" : "";
  }

  void getListOfFiles(File path, Set<String> entries, File sourceDir, String prefix) {
    if (path == null || !path.isDirectory()) {
      return;
    }

    File[] files = path.listFiles();
    // listFiles returns null on an I/O error, so that directory is skipped.
    if (files == null) return;

    for (File f : files) {
      // sourceDir stays the root through the recursion, so with root /src the file
      // /src/com/A.class yields "com/A.class".
      String name = f.getAbsolutePath().substring(sourceDir.getAbsolutePath().length() + 1).replace(File.separatorChar, '/');
      if (!f.isDirectory()) {
        // the manifest is left out of the entries
        if (!name.equals("META-INF/MANIFEST.MF")) {
          entries.add(prefix + name);
        }
      } else {
        // A directory is added before its contents are walked.
        entries.add(prefix + name);
        getListOfFiles(f, entries, sourceDir, prefix);
      }
    }
  }

  /**
   * Resolves the path against the rebel sources.
   */
  public URL resolveToRebelUrl(String relative) {
      
    // No WEB-INF/classes prefix is removed here; both source kinds get the relative path
    // unchanged, and class path sources win.
    URL url = resolveToRebelUrlFrom(rebelClasspathSources, relative);
    
    if (url == null) {
      url = resolveToRebelUrlFrom(rebelWebSources, relative);
    }
    
    return url;
  }

  private URL resolveToRebelUrlFrom(RebelSource[] sources, String relative) {
    for (RebelSource source : sources) {
      URL ret = resolveToRebelUrl(source, relative);
      if (ret != null) {
        return ret;
      }
    }
    return null;
  }

  private URL resolveToRebelUrl(RebelSource source, String relative) {
    String resource = relative.replace('/', File.separatorChar);
    
    if (new File(source.getDir(), resource).exists() && source.acceptPath(resource)) {
      File archive = new File(source.getDir(), resource);
      
      try {
          
        return archive.toURI().toURL();
        
      } catch (MalformedURLException e) {
        log.debug("Failed to expand archive {} URI to URL", archive);
        log.error(e);
      }
    }
    return null;
  }
}
