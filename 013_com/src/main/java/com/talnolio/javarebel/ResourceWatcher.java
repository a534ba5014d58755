package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResource;

/**
 * Checks for changes in a class and does a reload in case it is changed.
 * <p>
 * A change that was already detected is reported once more on the next
 * call to {@link #checkAndReload(RebelRuntime, String)}.
 */
public class ResourceWatcher {

  private ClassResource resource;
  /**
   * Starts at construction time, so a resource last modified before the watcher existed is never
   * reported as changed.
   */
  private long previousModified = System.currentTimeMillis();
  private long lastCheck = System.currentTimeMillis();
  private boolean updated = false;
  
  public ResourceWatcher(ClassResource resource) {
    this.resource = resource;
  }

  public ClassResource getResource() {
    return this.resource;
  }
  
  public boolean isModified() {
    // check the resource at most once every 500 ms
    if (System.currentTimeMillis() < this.lastCheck + 500) {
      return false;
    }
    this.lastCheck = System.currentTimeMillis();

    long lm = this.resource.lastModified();
    // Only a strictly newer timestamp counts; an equal or older one changes nothing.
    if (lm > this.previousModified) {
      this.previousModified = lm;
      // Lets the following checkAndReload return true once more without a second reload.
      this.updated = true;
      return true;
    }
    return false;
  }
  
  public boolean checkAndReload(RebelRuntime rt, String className) throws ClassNotFoundException {
    if (isModified()) {
      rt.reloadClass(className);
      return true;
    }
    if (this.updated) {
      this.updated = false; // report the earlier detected change once more
      return true;
    }
    return false;
  }
}
