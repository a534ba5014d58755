package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The remoting project of each module, built by {@link IntellijRemoteModule#make} on first use and
 * kept while the module is alive. A module whose remote configuration cannot be built is not
 * cached and gives null.
 */
public class IntellijRemoteModuleCache {

  private static final Map<Module, IntellijRemoteModule> cache = Collections.synchronizedMap(new WeakHashMap<>());

  @Nullable
  public static IntellijRemoteModule getCached(Module module) {
    IntellijRemoteModule remoteModule = cache.get(module);
    if (remoteModule == null) {
      remoteModule = IntellijRemoteModule.make(module);
      if (remoteModule != null) {
        cache.put(module, remoteModule);
      }
    }
    return remoteModule;
  }
}
