package com.talnolio.javarebel;

import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Web module info is loaded lazily, once a servlet context whose liverebel.xml names this module
 * has been registered with its deployer.
 */
public class LiveWebModule extends LiveModule implements WebModuleLike {
  
  private final Activation host;
  
  /**
   * Set as soon as a context is found, even if no info exists. After that, loadInfo never retries,
   * and new info arrives only through updateInfo.
   */
  private volatile boolean initialized = false;

  // Information about the web module
  private volatile WebModuleInfo info;

  public LiveWebModule(Activation host, String name) {
    super(name);
    this.host = host;
    // The context may already exist at construction time. Nothing is notified from here.
    loadInfo();
  }

  public LiveWebModule asWebModule() {
    return this;
  }

  /**
   * Throws IllegalStateException while no context is registered under this name.
   */
  public RebelServletContext getServletContext() {
    RebelServletContext context = findServletContext();
    if (context == null) {
      throw new IllegalStateException("Could not find Servlet Context for web module '" + getName() + "'.");
    }
    return context;
  }
  
  private RebelServletContext findServletContext() {
    return ApplicationRegistry2.getServletContext(getName());
  }

  /**
   * Both getters return null until info has been loaded.
   */
  public String getToken() {
    return info == null ? null : info.path;
  }

  public List getLibraries() {
    return info == null ? null : info.urls;
  }

  public void refresh() {
    if (loadInfo()) {
      notifyChanged();
    }
  }

  /**
   * Returns true only when info is found on this call. Registration with WebInfoRegistry happens
   * once, together with the first context found.
   */
  boolean loadInfo() {
    boolean changed = false;
    // Info was not initialized yet.
    if (!initialized) {
      RebelServletContext ctx = findServletContext();
      // Servlet Context was already created.
      if (ctx != null) {
        this.initialized = true;
        // Loading web module info.
        WebModuleInfo loaded = HostRegistry.findWebModuleInfo(ctx);
        if (loaded != null) {
          this.info = loaded;
          RebelLogger.log("Found info for " + getName() + ": " + info);
          changed = true;
        }
        // Register this module for the context.
        HostRegistry.addApplicationListener(ctx, this);
      }
    }
    return changed;
  }

  /**
   * Accepts null and always notifies the command center.
   */
  public void onInfoUpdated(WebModuleInfo loaded) {
    info = loaded;
    RebelLogger.log("Updated info for " + getName() + ": " + info);
    notifyChanged();
  }
  
  private void notifyChanged() {
    CommandCenterEvents.sendApplicationUpdate(host.getApplication());
  }

  public String toString() {
    return "LiveWebModule[" + getName() + "; " + info + "]";
  }
}
