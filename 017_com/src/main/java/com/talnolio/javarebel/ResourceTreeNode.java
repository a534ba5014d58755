/*
 * Lazily built tree that mirrors a servlet context's resource paths, with one node per resource
 * holding its ResourceEntry. A lookup splits the path on slashes and walks down from the starting
 * node. Each directory's children are loaded on first visit by asking the owner's context for
 * resource paths and turning each one into an entry through the owner. A loaded children map is
 * never replaced, so the tree shows each directory as it was when first scanned. Listing and full
 * traversal reuse the same lookup.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ResourceTreeNode {

  /**
   * Null until loaded, and file nodes never load; keys are child names without slashes, in the
   * order the context returned them.
   */
  protected Map children;

  protected final ResourceEntry entry;

  final ServletResourceSource owner;

  public ResourceTreeNode(ServletResourceSource owner, ResourceEntry entry){
    this.owner = owner;
    this.entry = entry;
  }

  public ResourceEntry getEntry(String path){
    ResourceTreeNode node = findNode(path, false);
    return (node == null ? null : node.entry);
  }

  /**
   * The empty path returns this node. With tailIsPathAsDir false, findNode("css/", false) returns
   * a css directory while findNode("css", false) returns null for it.
   */
  private ResourceTreeNode findNode(String path, boolean tailIsPathAsDir){
    if(path == null) return null;
    if("".equals(path)){
      return this;
    }
    boolean pathEndsWithSlash = StringUtils.endsWith(path, "/");
    String[] parts = StringUtils.split(path, '/');
    ResourceTreeNode result = findNodeByParts(parts, pathEndsWithSlash);
    
    if(result != null){
      // a trailing slash must match the entry kind unless any kind is accepted
      if(tailIsPathAsDir || pathEndsWithSlash == result.entry.directory){
        return result;
      }
    }
    return null;
  }

  private ResourceTreeNode findNodeByParts(String[] parts, boolean tailIsPathAsDir){
    return findNodeAt(parts, 0, tailIsPathAsDir);
  }

  /**
   * At depth i this node loads its own children, using the parts before index i as its path, then
   * moves to the child named parts[i]. Every part but the last must name a directory. For [css,
   * main.css] the root loads "", the css node loads "css", and the main.css node is returned.
   */
  private ResourceTreeNode findNodeAt(String[] parts, int i, boolean tailIsPathAsDir){
    if(i == parts.length){
      return this;
    }
    ensureChildrenLoaded(parts, i);
    Map children = getChildren();
    ResourceTreeNode child = (ResourceTreeNode)children.get(parts[i]);
    if(child != null){
      if(i >= parts.length - 1 || child.entry.directory){
        return child.findNodeAt(parts, i + 1, tailIsPathAsDir);
      }
    }
    return null;
  }

  /**
   *
   * @param relativePath directory path relative to this node
   * @return a set of path strings relative to this node, directories have
   * trailing slashes
   */
  public Set listChildren(String relativePath){
    if(relativePath == null) return Collections.EMPTY_SET;
    relativePath = StringUtils.normalize(relativePath, "/");
    // Either slash form is accepted here; a missing node or a file gives the empty set.
    ResourceTreeNode node = findNode(relativePath, true);
    if(node == null || !node.entry.directory){
      return Collections.EMPTY_SET;
    }
    // findNode only loads the levels above the node it returns, so the target's own children are
    // loaded here.
    node.loadChildren(relativePath);
    Set files = new LinkedHashSet();
    // Listing "css" with a file main.css and a directory img gives "css/main.css" and "css/img/".
    String prefix = ((relativePath == null || "".equals(relativePath)) ? "" : relativePath + '/');
    for(Iterator it = node.getChildren().entrySet().iterator(); it.hasNext();){
      Map.Entry entry = (Map.Entry)it.next();
      String path = (String)entry.getKey();
      ResourceTreeNode childNode = (ResourceTreeNode)entry.getValue();
      if(childNode.entry.directory){
        path += '/';
      }
      // A child equal to its parent would be queued again by allPaths without end, so it is raised
      // as an error.
      if((prefix + path).equals(relativePath)){
        throw new IllegalStateException("Parent and child files are equal");
      }
      files.add(prefix + path);
    }

    return files;
  }

  /**
   * Depth-first walk, since removeLast takes the newest path, starting from "" which is itself
   * included. File paths list as empty sets, and this scans every directory in the tree.
   */
  public Set allPaths(){
    String init = "";
    LinkedList queue = new LinkedList();
    queue.add(init);
    Set all = new LinkedHashSet();
    all.add("");
    while(!queue.isEmpty()){
      Set children = listChildren((String)queue.removeLast());
      queue.addAll(children);
      all.addAll(children);
    }
    return all;
  }

  private void ensureChildrenLoaded(String[] parts, int i){
    String path = StringUtils.join(parts, '/', 0, i);
    loadChildren(path);
  }

  /**
   * Synchronized with getChildren, so the map is built once and other threads see it; path must be
   * this node's own path because it is used to query the context.
   */
  private synchronized void loadChildren(String path){
    if(entry.directory && this.children == null){
      RebelServletContext ctx = ServletResourceSource.contextOf(owner);
      this.children = scanChildren(ctx, path);
    }
  }

  private synchronized Map getChildren(){
    return this.children;
  }

  /**
   * Queries the context for "/path/" and keys each child by its name with the parent prefix and
   * slashes removed, e.g. "/css/img/" under "/css/" becomes "img". Entries whose metadata failed
   * to load or whose name comes out empty are dropped.
   */
  private Map scanChildren(RebelServletContext ctx, String path){
    String ctxPath = '/' + path;
    if(!ctxPath.endsWith("/")){
      ctxPath += "/";
    }
    ScopeMonitor.enter();
    try{
      Map map = new LinkedHashMap();
      Set paths = ctx.getResourcePaths(ctxPath);
      if(paths != null){
        for(Iterator it = paths.iterator(); it.hasNext();){
          String entryPath = (String)it.next();
          boolean isDirectory = entryPath.endsWith("/");
          ResourceEntry e = ServletResourceSource.entryOf(owner, entryPath, isDirectory);
          if(e != null){
            String childName = StringUtils.removePrefix(entryPath, ctxPath);
            childName = StringUtils.stripSlashes(childName, "/");
            if(childName.length() == 0){
              if(ServletResourceSource.logger().isTraceEnabled()){
                ServletResourceSource.logger().info("Skipping - '{}' is not a child of '{}', found from {}",
                  new Object[]{entryPath, ctxPath, MiscUtil.identityToString(ctx)});
              }else{
                ServletResourceSource.logger().info("Skipping - '{}' is not a child of '{}'", new Object[]{entryPath, ctxPath});
              }
              continue;
            }
            map.put(childName, new ResourceTreeNode(owner, e));
          }
        }
      }
      // An empty result uses the shared immutable empty map, which nothing writes to after
      // loading.
      return map.isEmpty() ? Collections.EMPTY_MAP : map;
    }finally{
      ScopeMonitor.exit();
    }
  }

}
