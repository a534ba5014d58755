package org.zeroturnaround.javarebel.integration.generic;

import java.util.ArrayList;
import java.util.Collection;

import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Reload check listener that checks and reloads all of the given classes before each check,
 * so that a single listener can serve multiple classes.
 */
public class MultiReloadCheckListener implements ReloadCheckListener {

  private final Collection<Class<?>> classes;

  /**
   * Creates a {@link ReloadCheckListener} which checks and reloads the given classes.
   */
  public MultiReloadCheckListener(Collection<Class<?>> classes) {
    if (classes == null || classes.isEmpty()) {
      throw new IllegalArgumentException("Classes must be provided");
    }
    // Stored weakly so the listener does not pin the classes. Collected classes drop out, so the
    // set can end up empty.
    this.classes = WeakUtil.createWeakHashSet(classes);
  }

  public void beforeCheck(ClassLoader owner, String resource) {
    // The owner and resource are ignored; every check reloads all classes that are still
    // reachable.
    ReloaderUtil.checkAndReload(classes);
  }

  public String toString() {
    return "MultiReloadCheckListener" + new ArrayList<Class<?>>(classes);
  }
}
