/*
 * Splits a bean archive's classes into new and reloaded ones and wraps the result in a
 * BeanDeploymentArchiveChanges. A class whose name is not yet in the caller's seen-names set
 * counts as new, and its name is then added to that set. A class already seen counts as changed
 * only if it is found in a shared static set of reloaded classes, which is topped up from
 * ReloadedClassCollector on each check.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

public class BeanDeploymentArchiveChangedClassFinder {

  private static final Logger log = LoggerFactory.getLogger("Weld2");
  /**
   * The set is weak so that it does not keep classes alive, and synchronized because every caller
   * of this class shares it.
   */
  private static final Set<Class<?>> RELOADED_CLASSES = Collections.synchronizedSet(WeakUtil.<Class<?>> createWeakHashSet());

  static {
    // This collector call runs during class initialization, which init() exists to trigger, and
    // its return value is discarded here.
    ReloadedClassCollector.getReloadedClasses(RELOADED_CLASSES);
  }

  // calling this triggers the static initialization of this class
  public static void init() {}

  public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive, Collection<Class<?>> classes,
      Set<String> namesOfSeenClasses, JrBeansXml beanXml, JrBeansXml previousBeanXml) {

    Set<Class<?>> newClasses = new HashSet<Class<?>>();
    Set<Class<?>> changedClasses = new HashSet<Class<?>>();
    for (Class<?> clazz : classes) {
      // The caller's name set is mutated here, so a second call with the same classes reports none
      // of them as new.
      if (namesOfSeenClasses.contains(clazz.getName())) {
        markChangedIfReloaded(changedClasses, clazz);
      } else {
        log.trace("Changed finder found new bean class {}", clazz.getName());
        newClasses.add(clazz);
        namesOfSeenClasses.add(clazz.getName());
      }
    }

    return new BeanDeploymentArchiveChanges(archive, newClasses, changedClasses, beanXml, previousBeanXml);
  }

  public static void markChangedIfReloaded(Set<Class<?>> changedClasses, Class<?> clazz) {
    // pick up classes reloaded since the last check
    RELOADED_CLASSES.addAll(ReloadedClassCollector.getReloadedClasses(RELOADED_CLASSES).keySet());
    // remove both tests membership and consumes the entry, so each reload marks a class changed
    // only once.
    boolean isReloaded = RELOADED_CLASSES.remove(clazz);
    log.trace("Bean class {} was {}reloaded", clazz.getName(), isReloaded ? "" : "not ");
    if (isReloaded) {
      changedClasses.add(clazz);
    }
  }
}
