/*
 * Decides which bean classes of an archive are new and which were reloaded. A listener registered
 * in the static block records every class it is told about. getChanges treats names missing from
 * namesOfSeenClasses as new and adds them. Classes seen before count as changed only if the
 * listener recorded them. Call init early, so that the registration happens before the reloads it
 * should catch.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class BeanDeploymentArchiveChangedClassFinder {

  private static final Logger log = LoggerFactory.getLogger("Weld2");
  private static final Set<Class<?>> RELOADED_CLASSES = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
  // Strongly held here so the weakly registered listener stays alive
  private static final ClassEventListener LISTENER = new ClassEventListenerAdapter(100000) {

    @Override
    public void onClassEvent(int eventType, Class<?> klass) {
      // eventType is ignored, so any event delivered here marks the class.
      RELOADED_CLASSES.add(klass);
    }
  };

  static {
    // This runs once, when the class is initialized. Only a weak wrapper is registered, so the
    // static LISTENER field keeps it alive.
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(LISTENER));
  }

  public static void init() {
    // Just trigger static init block.
  }

  public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive beanDeploymentArchive, Collection<Class<?>> classes,
                                                        Set<String> namesOfSeenClasses, JrBeansXml newBeansXml, JrBeansXml previousBeansXml) {
    Set<Class<?>> newClasses = new HashSet<Class<?>>();
    Set<Class<?>> changedClasses = new HashSet<Class<?>>();
    Reloader reloader = ReloaderFactory.getInstance();
    for (Class<?> clazz : classes) {
      if (namesOfSeenClasses.contains(clazz.getName())) {
        markChangedIfReloaded(changedClasses, reloader, clazz);
      }
      else {
        log.trace("Found new bean class {}", clazz.getName());
        newClasses.add(clazz);
        // Mutates the caller's set, so the same class is not new on a later call.
        namesOfSeenClasses.add(clazz.getName());
      }
    }
    return new BeanDeploymentArchiveChanges(beanDeploymentArchive, newClasses, changedClasses, newBeansXml, previousBeansXml);
  }

  public static void markChangedIfReloaded(Set<Class<?>> changedClasses, Reloader reloader, Class<?> clazz) {
    // Runs before the lookup, so a reload it triggers can reach RELOADED_CLASSES first.
    reloader.checkAndReload(clazz);
    // Removing consumes the mark, so a reload is reported as a change once.
    boolean isReloaded = RELOADED_CLASSES.remove(clazz);
    log.trace("Bean class " + clazz.getName() + " was " + (isReloaded ? "" : "not ") + "reloaded");
    if (isReloaded) {
      changedClasses.add(clazz);
    }
  }

}
