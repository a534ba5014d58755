package com.talnolio.javarebel;

import java.util.Properties;

import org.zeroturnaround.javarebel.Resource;

class WatchedResource {

  private Resource resource;
  private volatile int lastCounter;
  private volatile long lastModified;

  public WatchedResource(Resource r) {
    resource = r;
    lastModified = r.lastModified();
    // The heartbeat counter at creation; the disk is not checked again until it moves.
    lastCounter = HeartBeatThread.counter;
  }

  /**
   * Tells if the resource was modified.
   *
   * @return Whether the resource was modified or not.
   */
  private boolean isModified() {
    // At most one lastModified check per heartbeat tick.
    if( lastCounter == HeartBeatThread.counter){
      return false;
    }
    lastCounter = HeartBeatThread.counter;
    long newlastMod = resource.lastModified();
    // A zero timestamp counts as unchanged and keeps the old value.
    if( newlastMod == 0 ){
      return false;
    }
    if( newlastMod != lastModified ){
      // Stored here so the same change is not reported twice.
      lastModified = newlastMod;
      return true;
    }
    return false;
  }

  /**
   * Returns the properties of the watched resource.
   *
   * @return the reloaded properties or <code>null</code> if an error occured.
   */
  private Properties readProperties() {
    return ResourceBundleReloader.reloadBundle(resource);
  }

  static boolean hasChanged(WatchedResource wr){
    return wr.isModified();
  }

  static Properties getProperties(WatchedResource wr){
    return wr.readProperties();
  }

}
