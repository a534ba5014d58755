/*
 * Keeps a lazily built tree of a servlet context's resources, one node per path segment, each
 * holding the ResourceEntry its owner loaded. A node fetches its children from the servlet context
 * the first time a lookup or listing passes through it, then keeps them for the node's lifetime
 * without refreshing. Lookups split a slash-separated path and descend from the root, requiring
 * every segment but the last to be a directory. Listings return paths relative to the root, with
 * directories marked by a trailing slash.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class PathNode {

  final ServletContextSource2 owner;
  /**
   * Null until loaded, and read and written only through the synchronized loadChildren and
   * getChildren.
   */
  protected Map<String, PathNode> children;
  protected final ResourceEntry entry;

  public PathNode(ServletContextSource2 owner, ResourceEntry entry) {
    this.owner = owner;
    this.entry = entry;
  }

  public ResourceEntry getEntry(String path) {
    PathNode node = findNode(path, false);
    return (node == null ? null : node.entry);
  }

  /**
   * With directory false, the trailing slash must agree with the entry kind: for a directory
   * WEB-INF, "WEB-INF/" matches but "WEB-INF" returns null. With directory true, either form is
   * accepted. The empty path returns this node.
   */
  private PathNode findNode(String path, boolean directory) {
    if (path == null) {
      return null;
    }
    if ("".equals(path)) {
      return this;
    }
    boolean isDir = StringUtils.endsWith(path, "/");
    // split drops empty tokens, so "/a//b/" becomes a and b.
    PathNode node = findNode(StringUtils.split(path, '/'), isDir);

    // matching directory or non-directory
    if (node != null && (directory || isDir == node.entry.directory)) {
      return node;
    }
    return null;
  }

  private PathNode findNode(String[] parts, final boolean directory) {
    return findNode(parts, 0, directory);
  }

  private PathNode findNode(String[] parts, int i, final boolean directory) {
    if (i == parts.length) {
      return this;
    }

    // Loads this node's children using the first i segments as its path, which is valid because
    // the recursion started at the root.
    ensureLoaded(parts, i);

    PathNode node = getChildren().get(parts[i]);
    if (node != null && (i < parts.length - 1 ? node.entry.directory : true)) {
      return node.findNode(parts, ++i, directory);
    }
    return null;
  }

  public Set<String> listChildren(String path) {
    if (path == null) {
      return Collections.emptySet();
    }
    // Leading and trailing slashes are removed, so "/css/" and "css" list the same directory.
    String handledPath = StringUtils.strip(path, "/");

    PathNode node = findNode(handledPath, true);
    if (node != null && node.entry.directory) {
      // lazy loading children
      node.loadChildren(handledPath);
      Set set = new LinkedHashSet();

      String prefix = "";
      if (handledPath != null && !"".equals(handledPath)) {
        prefix = handledPath + '/';
      }

      // adding directory mark to directories
      for (Map.Entry<String, PathNode> entry : node.getChildren().entrySet()) {
        String name = entry.getKey();
        if (entry.getValue().entry.directory) {
          name += '/';
        }
        String filename = prefix + name;

        if (filename.equals(handledPath)) {
          throw new IllegalStateException("Parent and child files are equal");
        }
        set.add(filename);
      }
      return set;
    }
    return Collections.emptySet();
  }

  public Set<String> listAll() {
    String start = "";
    LinkedList<String> queue = new LinkedList<String>();
    queue.add(start);
    Set pathSet = new LinkedHashSet();
    pathSet.add("");

    while (!queue.isEmpty()) {
      // removeLast makes the walk depth first. A file path yields no children, so only directories
      // expand, and the root itself is recorded as the empty string.
      Set children = listChildren(queue.removeLast());
      queue.addAll(children);
      pathSet.addAll(children);
    }
    return pathSet;
  }

  private void ensureLoaded(String[] parts, int i) {
    String path = StringUtils.join(parts, '/', 0, i);
    loadChildren(path);
  }

  private synchronized void loadChildren(String path) {
    if (entry.directory && children == null) {
      children = readChildren(owner.getServletContext(), path);
    }
  }

  private synchronized Map<String, PathNode> getChildren() {
    return children;
  }

  private Map<String, PathNode> readChildren(RebelServletContext servletContext, String path) {
    // Servlet resource paths are absolute with a trailing slash for directories, so an empty path
    // becomes /.
    String normalizedPath = "/" + path;

    if (!normalizedPath.endsWith("/")) {
      normalizedPath += "/";
    }

    NestingGuard.enter();
    try {
      Map<String, PathNode> map = new LinkedHashMap<String, PathNode>();
      Set resourcePaths = servletContext.getResourcePaths(normalizedPath);
      if (resourcePaths != null) {
        for (Object next : resourcePaths) {
          String resourcePath = (String) next;
          boolean dir = resourcePath.endsWith("/");

          // Children whose entry cannot be loaded are left out of the map.
          ResourceEntry entry = owner.loadEntry(resourcePath, dir);
          if (entry == null) {
            // broken resource, unable to create cache entry
          } else {
            // The parent prefix is cut and a trailing slash dropped, so /css/img/ under /css/ is
            // stored as img. An empty result is the parent itself and is skipped.
            String relativePath = StringUtils.removeStart(resourcePath, normalizedPath);
            String shortName = StringUtils.removeEnd(relativePath, "/");
            if (shortName.length() != 0) {
              map.put(shortName, new PathNode(owner, entry));
            } else if (ServletContextSource2.LOG.isTraceEnabled()) {
              ServletContextSource2.LOG.info("Skipping - '{}' is not a child of '{}', found from {}", resourcePath, normalizedPath, MiscUtil.identityToString(servletContext));
            } else {
              ServletContextSource2.LOG.info("Skipping - '{}' is not a child of '{}'", resourcePath, normalizedPath);
            }
          }
        }
      }

      // An empty listing is stored as the shared immutable empty map, which is fine because
      // children are only read after loading.
      return map.isEmpty() ? Collections.<String, PathNode>emptyMap() : map;
    } finally {
      NestingGuard.exit();
    }
  }

}
