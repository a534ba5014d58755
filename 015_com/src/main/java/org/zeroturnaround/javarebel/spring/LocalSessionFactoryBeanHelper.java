/*
 * Splits ORM mapping resources into those whose URL also appears among transparent resources and
 * the rest, and filters duplicate files per thread while they are scanned. createPathAnalyzer
 * gathers the paths carried by RebelUrlResource instances, looks each up among the class loader's
 * transparent resources, and matches the returned URLs against every resource to build a
 * PathAnalyzer. The analyzer's failure flag then decides whether createDuplicateResourceFilter
 * returns a DuplicatePathFilter or a NoFilter. Callers push that filter onto a thread-local stack
 * before scanning and pop it afterwards, and accept consults whichever filter is on top for the
 * current thread.
 */
package org.zeroturnaround.javarebel.spring;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.util.ThreadLocalStack;

/**
 * Filters out duplicate ORM mapping resources that are found both in transparent resource locations
 * and in regular classpath locations.
 */
public class LocalSessionFactoryBeanHelper {

  static final org.zeroturnaround.javarebel.Logger log = org.zeroturnaround.javarebel.LoggerFactory.getLogger("Spring-ORM");
  /**
   * Holds the filters installed by push on each thread; accept reads the top one.
   */
  private static final ThreadLocalStack<PathFilter> active = new ThreadLocalStack<PathFilter>();

  /**
   * Each element is cast, so an element that does not implement JrResource throws
   * ClassCastException, and a null array throws NullPointerException.
   */
  public static JrResource[] convertToJrResource(Object[] resources) {
    JrResource[] result = new JrResource[resources.length];
    for (int i = 0; i < resources.length; i++) {
      result[i] = (JrResource) resources[i];
    }
    return result;
  }

  public static PathAnalyzer createPathAnalyzer(Object[] resources, ClassLoader cl) {
    return createPathAnalyzer(convertToJrResource(resources), cl);
  }

  /**
   * The returned analyzer is marked failed when no resource carries a rebel path or when every
   * resource matched a transparent URL, including the case of an empty array.
   */
  public static PathAnalyzer createPathAnalyzer(JrResource[] resources, ClassLoader cl) {

    Set<JrResource> rebelPaths = new HashSet<JrResource>();
    Set<String> rebelPathStrings = new HashSet<String>();

    //collect the paths of the resources that were found in transparentResource dirs
    for (JrResource resource : resources) {
      // Only RebelUrlResource instances, such as ResourceWrapper proxies, contribute paths;
      // repeated paths collapse in the set, so each is looked up once.
      if (resource instanceof RebelUrlResource) {
        RebelUrlResource rebel = (RebelUrlResource)resource;
        rebelPathStrings.add(rebel.jrGetPath());
      }
    }

    //find the resources that are added both from normal src/main/resources location and from transparent resources location
    Set<JrResource> duplicateResources = new HashSet<JrResource>();
    for (String rebelPath : rebelPathStrings) {
      Enumeration<URL> transparent = IntegrationFactory.getInstance().getTransparentResources(cl, rebelPath);
      while (transparent.hasMoreElements()) {
        URL transparentURL = transparent.nextElement();
        // Every transparent URL is compared with every resource, so the cost grows with paths
        // times URLs times resources.
        for (JrResource resource : resources) {
          try {
            // For ResourceWrapper proxies, getURL is forwarded to the wrapped resource.
            if (resource.getURL().equals(transparentURL)) {
              duplicateResources.add(resource);
              log.info("{} marking path as non-rebel path for duplicate resource filtering: {} ", MiscUtil.identityToString(cl), transparentURL);
            }
          } catch (Exception e) {
            // A resource whose URL cannot be read is logged and is not marked as a duplicate, so
            // it stays among the kept resources.
            log.error(e);
          }
        }
      }
    }

    //remove duplicate resources from resources
    Set<JrResource> uniquesResources = new HashSet<JrResource>();
    // Set membership relies on the resources' equals and hashCode, and the original array order is
    // lost here.
    uniquesResources.addAll(Arrays.asList(resources));
    uniquesResources.removeAll(duplicateResources);

    boolean error = false;
    // Example: three resources with no RebelUrlResource among them leave rebelPathStrings empty
    // and fail; two resources that both matched transparent URLs leave uniquesResources empty and
    // also fail.
    if (uniquesResources.isEmpty() || rebelPathStrings.isEmpty()) {
      log.info("Duplicate resources filtering not available for classloader: {}", MiscUtil.identityToString(cl));
      error = true;
    } else {
      log.info("Duplicate resources filtering initialized using transparent paths for classloader: {}", MiscUtil.identityToString(cl));
    }

    return new PathAnalyzer(uniquesResources, resources, error);
  }


  /**
   * A failed analysis gets a filter that accepts every file; otherwise a new DuplicatePathFilter
   * is created, labelled with the class loader's identity for its trace logs.
   */
  public static PathFilter createDuplicateResourceFilter(boolean error, ClassLoader cl) {
    if (error) return new NoFilter();
    else return new DuplicatePathFilter(MiscUtil.identityToString(cl));
  }

  /**
   * The filter stays current for this thread until the matching pop.
   */
  public static void push(PathFilter pathAnalyzer) {
    active.push(pathAnalyzer);
  }

  public static void pop() {
    active.pop();
  }

  /**
   * Asks the filter active on the current thread whether the file is accepted. Without an active filter
   * every file is accepted.
   */
  public static boolean accept(File f) {
    PathFilter analyzer = active.peek();
    if (analyzer == null) {
      log.trace("PathAnalyzer: (analyzer == null) accept file {}", f.getAbsolutePath());
      return true;
    }
    return analyzer.acceptFile(f);
  }

  /**
   * setRoot names the directory that subsequent files belong to and whether it is a rebel
   * location; clear discards all recorded paths and the root.
   */
  public interface PathFilter {
    boolean acceptFile(File f);
    void setRoot(File root, boolean isRebel);
    void clear();
  }

  /**
   * Keeps the resources that matched no transparent URL apart from the ones that did, and can list
   * the kept ones first.
   */
  public static class PathAnalyzer {

    // all resources except those also found in transparent resource locations
    private final Set<JrResource> uniquesResources = new HashSet<JrResource>();
    // the remaining resources
    private final Set<JrResource> sortedResources = new HashSet<JrResource>();

    // set when duplicate resource filtering is not available
    private final boolean error;

    /**
     * Resources absent from uniqueResources go to sortedResources, so together the two sets cover
     * the given array, with equal elements collapsed.
     */
    public PathAnalyzer(Set<JrResource> uniqueResources, JrResource[] resources, boolean error) {
      this.uniquesResources.addAll(uniqueResources);

      for (JrResource resource : resources) {
        if (!getUniquesResources().contains(resource)) {
          sortedResources.add(resource);
        }
      }

      this.error = error;
    }

    public boolean isFailed() {
      return error;
    }

    /**
     * True when the resource is in the kept set, that is, its URL matched no transparent URL or
     * could not be read.
     */
    public boolean isRebelResource(JrResource resource) {
      return getUniquesResources().contains(resource);
    }

    private Set<JrResource> getUniquesResources() {
      return uniquesResources;
    }

    /**
     * Returns a new list with the kept resources first and the matched ones after; order within
     * each group follows HashSet iteration and is unspecified.
     */
    public List<JrResource> getSortedResources() {
      List<JrResource> result = new ArrayList<JrResource>();
      result.addAll(getUniquesResources());
      result.addAll(getRegularPaths());
      return result;
    }

    private Set<JrResource> getRegularPaths() {
      return sortedResources;
    }
  }

  /**
   * Accepts every file and ignores root changes and clearing; chosen when the analysis failed.
   */
  static class NoFilter implements PathFilter {
    public boolean acceptFile(File f) {
      return true;
    }

    public void setRoot(File root, boolean isRebel) {
      return;
    }

    public void clear() {
      return;
    }
  }

  /**
   * Rejects files whose path relative to the current root has already been accepted, unless the current
   * root is a rebel path. Files whose full path was accepted before are always accepted again.
   */
  static class DuplicatePathFilter implements PathFilter {

    /**
     * Absolute paths of files already accepted, so the same file offered again is accepted again.
     */
    private final Set<String> fullPaths = new HashSet<String>();
    /**
     * Root-relative paths seen so far across every root since the last clear, whether or not they
     * were accepted.
     */
    private final Set<String> relativePaths = new HashSet<String>();

    private File root;
    private boolean isRebel;
    private final String id;

    public DuplicatePathFilter(String classLoaderId) {
      // The identifier only labels trace log lines from this filter.
      id = MiscUtil.identityToString(this) + ' ' + classLoaderId;
    }

    public boolean acceptFile(File file) {
      StopWatch stopWatch = log.createStopWatch("DuplicatePathFilter#acceptFile");
      try {
        return acceptFileInternal(file);
      } finally {
        stopWatch.stop();
      }
    }
    
    private boolean acceptFileInternal(File file) {
      // Before the first setRoot, or after clear, nothing is filtered.
      if (root == null) {
        log.trace("PathFilter: ({}) (root == null) accept file {}", id, file.getAbsolutePath());
        return true;
      }

      String fullPath = file.getAbsolutePath();
      // This check runs first so that rescanning the same physical file is not treated as a
      // duplicate of itself.
      if (fullPaths.contains(fullPath)) {
        log.trace("PathFilter: ({}) accept, because full path already exists {}", id, fullPath);
        return true;
      }
      
      // Example: root /a/ and file /a/x/m.hbm.xml give x/m.hbm.xml, and the same relative path
      // under a later root /b/ is then rejected unless that root is rebel; a file outside root
      // keeps its absolute path.
      String relativePath = root.toURI().relativize(file.toURI()).getPath();
      boolean added = relativePaths.add(relativePath);
      // Files under a rebel root are accepted even when their relative path was seen, yet the add
      // above still records the path, so later non-rebel roots lose it.
      boolean accepted = added || isRebel;
      if (accepted) {
        log.trace("PathFilter: ({}) accept, because added or isRebel {} {} {}", id, file.getAbsolutePath(), added, isRebel);
        fullPaths.add(fullPath);
      } else {
        log.trace("PathFilter ({}) filtered out duplicate resource: {}", id, fullPath);
      }

      return accepted;
    }

    public void clear() {
      fullPaths.clear();
      relativePaths.clear();
      // With root reset, acceptFile accepts everything until setRoot is called again.
      root = null;
      isRebel = false;
    }

    /**
     * The path sets are kept, so duplicates are detected across successive roots.
     */
    public void setRoot(File root, boolean isRebel) {
      this.root = root;
      this.isRebel = isRebel;
    }
  }

}
