/*
 * Combines several watchers into one: change checks and path queries go to every wrapped watcher
 * and their answers are merged. The combined state can also be exposed as a monitored resource
 * whose modification time moves forward after a change is reported.
 */
package org.zeroturnaround.javarebel.watcher;

import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;

/**
 * <p>
 * Class to hold several Watcher instances.
 * </p>
 */
public class MultiWatcher implements Watcher {

  private final Watcher[] watchers;

  private MultiWatcher(final Watcher... watchers) {
    this.watchers = watchers;
  }

  public static MultiWatcher make(Watcher... watchers) {
    return new MultiWatcher(watchers);
  }

  public static MultiWatcher make(Collection<? extends Watcher> watchers) {
    return make(watchers.toArray(new Watcher[watchers.size()]));
  }

  @Override
  public boolean hasChanged() {
    boolean result = false;
    for (Watcher watcher : watchers) {
      // The call comes before the || so that every watcher is asked even after one has reported a
      // change; with result first, the remaining watchers would be skipped.
      result = watcher.hasChanged() || result;
    }
    return result;
  }

  @Override
  public Set<String> getPaths() {
    // A path reported by more than one watcher appears once in the merged set.
    Set<String> res = new HashSet<String>();
    for (Watcher watcher : watchers) {
      res.addAll(watcher.getPaths());
    }
    return res;
  }

  @Override
  public Set<String> getAddedOrChangedPaths() {
    Set<String> res = new HashSet<String>();
    for (Watcher watcher : watchers) {
      res.addAll(watcher.getAddedOrChangedPaths());
    }
    return res;
  }

  /**
   * Return a MonitoredResource instance that represents this watcher.
   */
  public MonitoredResource asMonitoredResource() {
    Resource resource = new Resource() {
      private long lastModified = System.currentTimeMillis();
      public byte[] getBytes() { return null; }
      // The timestamp is refreshed on each call that finds a change, so a poller comparing
      // successive values sees a later time after a change.
      public long lastModified() { if (hasChanged()) { lastModified = System.currentTimeMillis(); } return lastModified; }
      public URL toURL() { return null; }
      public String toString() { return "classpath"; }
    };

    return new MonitoredResource(resource);
  }
}
