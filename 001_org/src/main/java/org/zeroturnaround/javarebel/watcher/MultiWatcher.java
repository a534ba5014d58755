/*
 * Treats a set of watchers as one: a change in any of them counts as a change of the whole.
 * asMonitoredResource turns this into a resource whose timestamp moves forward when a change is
 * seen.
 */
package org.zeroturnaround.javarebel.watcher;

import java.net.URL;
import java.util.Collection;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;

public class MultiWatcher implements Watcher {

  private final Watcher[] watchers;

  private MultiWatcher(Watcher... watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(Watcher... watchers) {
    return new MultiWatcher(watchers);
  }

  public static Watcher make(Collection<? extends Watcher> watchers) {
    return make(watchers.toArray(new Watcher[watchers.size()]));
  }

  @Override
  public boolean hasChanged() {
    boolean hasChanged = false;
    for (Watcher w : watchers) {
      // w.hasChanged() comes before the || so every watcher is polled and reset, even after an
      // earlier one has reported a change.
      hasChanged = w.hasChanged() || hasChanged;
    }
    return hasChanged;
  }

  public MonitoredResource asMonitoredResource() {
    Resource res = new Resource() {
      long lastModified = System.currentTimeMillis();
      @Override
      public byte[] getBytes() {
        return null;
      }
      @Override
      public long lastModified() {
        // Each call polls the watchers; the timestamp stays fixed until a change is seen, then
        // jumps to the current time.
        if (hasChanged()) {
          lastModified = System.currentTimeMillis();
        }
        return lastModified;
      }
      @Override
      public URL toURL() {
        return null;
      }
      @Override
      public String toString() {
        return "classpath";
      }
    };
    return new MonitoredResource(res, false);
  }

}
