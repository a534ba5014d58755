/*
 * Holds one host's deployer, its root URL prefixes and each servlet context's path, and turns them
 * into WebModuleInfo. Adding a prefix rebuilds and sends info for every known context. Adding a
 * context path sends info for that context alone. Both go through HostRegistry.fireInfoUpdated,
 * and contexts are weak keys.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServerDeployer;

class DeployerHostEntry {

  public volatile ServerDeployer deployer;

  private final List pathPrefixes = new CopyOnWriteArrayList();
  private final Map contextPaths = Collections
      .synchronizedMap(new WeakHashMap());

  private DeployerHostEntry() {
  }

  public synchronized void addPrefix(String prefix) {
    pathPrefixes.add(prefix);
    for (Iterator i = contextPaths.keySet().iterator(); i.hasNext();) {
      RebelServletContext context = (RebelServletContext) i.next();
      refreshContext(context);
    }
  }

  public synchronized void putContextPath(RebelServletContext context,
      String path) {
    contextPaths.put(context, path);
    refreshContext(context);
  }

  private void refreshContext(RebelServletContext context) {
    HostRegistry.fireInfoUpdated(context, buildInfo(context));
  }

  public synchronized WebModuleInfo buildInfo(RebelServletContext context) {
    String path = (String) contextPaths.get(context);
    if (path == null) {
      return null;
    }

    List urls = null;
    if (pathPrefixes.isEmpty() == false) {
      urls = new ArrayList();
      for (Iterator i = pathPrefixes.iterator(); i.hasNext();) {
        String prefix = (String) i.next();
        String s = prefix + path;
        if (s.endsWith("/") == false) {
          s = s + "/";
        }
        urls.add(s);
      }
    }

    return new WebModuleInfo(path, urls);
  }

  DeployerHostEntry(ConstructorMarker marker) {
    this();
  }

}
