package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single shared store of the remoting state of each module, per server URL: the file hash cache
 * of the last sync and the deployment id that the server handed out. Kept in memory; a removed
 * module's hash caches are dropped with removeHashCache.
 */
public class IntellijRemoteStateManager {

  private static final IntellijRemoteStateManager instance = new IntellijRemoteStateManager();

  private final Map<Module, Map<String, Map<String, String>>> hashCaches = new ConcurrentHashMap<>();
  private final Map<Module, Map<String, String>> deploymentIds = new ConcurrentHashMap<>();

  public static IntellijRemoteStateManager getInstance() {
    return instance;
  }

  public Map<String, String> getHashCache(Module module, URL url) {
    return hashCaches.computeIfAbsent(module, m -> new ConcurrentHashMap<>())
        .computeIfAbsent(url.toString(), u -> new ConcurrentHashMap<>());
  }

  public void removeHashCache(Module module) {
    hashCaches.remove(module);
  }

  public String getDeploymentId(Module module, URL url) {
    Map<String, String> ids = deploymentIds.get(module);
    return ids == null ? null : ids.get(url.toString());
  }

  public void setDeploymentId(Module module, URL url, String id) {
    Map<String, String> ids = deploymentIds.computeIfAbsent(module, m -> new ConcurrentHashMap<>());
    if (id == null) {
      ids.remove(url.toString());
    } else {
      ids.put(url.toString(), id);
    }
  }
}
