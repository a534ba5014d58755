/*
 * Tracks whether Hibernate needs reconfiguring. onClassEvent is registered for a class hierarchy
 * through monitorClass. It marks the state dirty when an entity-like class changes structurally,
 * and otherwise records that class's file path as ignorable. updated runs at most once per check
 * interval. It combines the dirty marker with changed builder .xml resources and with watcher
 * paths minus the ignored ones, and on a change it returns true once and resets the shared state.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class JrHibernateUpToDate implements ClassEventListener {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  private static final boolean CHECK_CLASS_STRUCTURE = ConfigurationFactory.getInstance().getBoolean("rebel.hibernate.check_class_structure", true);
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * This wrapper, not this object itself, is what monitorClass registers with the reloader.
   */
  private final ClassEventListener weak = WeakUtil.weakCEL(this);

  private final WatchableBuilder builder;
  private final Watcher watcher;
  // paths that we ignore
  private final Set<String> ignoredClassPaths = new HashSet<String>();
  /**
   * Starts at construction time, so the first real check happens only after one interval has
   * passed.
   */
  private volatile long lastCheck = System.currentTimeMillis();

  /**
   * Holds the name of the first entity class with a relevant structural change since the last
   * reset; while it is non-null, updated returns true.
   */
  private volatile String dirtyExample = null;

  public JrHibernateUpToDate(WatchableBuilder builder) {
    this.builder = builder;
    this.watcher = builder.getWatcher();
  }

  public void monitorClass(Class<?> clas) {
    ReloaderFactory.getInstance().addHierarchyReloadListener(clas, weak);
  }

  public boolean updated() {
    // Calls within CHECK_INTERVAL milliseconds of the last check return false without looking;
    // e.g. with 3000, a call 2000 ms later does nothing.
    if (lastCheck + CHECK_INTERVAL < System.currentTimeMillis()) {
      lastCheck = System.currentTimeMillis();

      StopWatch stop = log.createStopWatch("Hibernate#UpToDate#updated");
      try {
        boolean builderChanged = false;
        boolean watcherChanged = false;

        for (String modified : MonitoredResourceManager.modified(builder)) {
          if (modified.endsWith(".xml")) {
            builderChanged = true;
            break;
          }
        }
        if (watcher != null) {
          Set<String> paths  = watcher.getAddedOrChangedPaths();
          if (!paths.isEmpty()) {
            // Pending reloads are awaited before ignored paths are subtracted, so class events
            // from those reloads can add to ignoredClassPaths first.
            ReloaderFactory.getInstance().waitForReload();
            paths.removeAll(ignoredClassPaths);
            if (!paths.isEmpty()) {
              log.info("Paths from watcher: {}", paths);
              watcherChanged = true;
            }
          }
        }

        if (builderChanged || watcherChanged || dirtyExample != null) {
          if (builderChanged) {
            log.infoEcho("Reconfiguring Hibernate due to structure changes in builder {}", builder);
          }
          if (dirtyExample != null) {
            log.infoEcho("Reconfiguring Hibernate due to structure changes in {}", dirtyExample);
          } else if (watcherChanged) {
            log.infoEcho("Reconfiguring Hibernate due to structure changes in watcher {}", watcher);
          }

          // Reset so the same change does not trigger a second reconfiguration.
          dirtyExample = null;
          ignoredClassPaths.clear();
          return true;
        }
      } finally {
        stop.stop();
      }
    }
    return false;
  }

  public void onClassEvent(int eventType, Class<?> clas, Collection<ChangeType> changeTypes) throws Exception {
    if (isEntityClass(clas)) {
        if (dirtyExample == null) {
          // With structure checking off, any entity change marks the state dirty; otherwise only
          // hierarchy, class annotation, field or field annotation changes do. Once dirty, further
          // entity events are skipped until updated resets it.
          if (!CHECK_CLASS_STRUCTURE || changeTypes.contains(ChangeType.HIERARCHY) || changeTypes.contains(ChangeType.ANNOTATION_CLASS)
            || changeTypes.contains(ChangeType.FIELD) || changeTypes.contains(ChangeType.ANNOTATION_FIELD)) {
                dirtyExample = clas.getName();
                // Ignored paths no longer matter, since a reconfiguration is now due anyway.
                ignoredClassPaths.clear();
          } else {
              // entity class changed, but in unimportant way, ignore
              ignoredClassPaths.add(clas.getName().replace(".", "/") + ".class");
          }
        }
    } else {
        // not entity class change in almost any way, ignore any changes
        ignoredClassPaths.add(clas.getName().replace(".", "/") + ".class");
    }
  }

  public int priority() {
    return PRIORITY_CORE;
  }
  
  /**
   * Matches entity, converter, embeddable and mapped-superclass annotations from both the javax
   * and jakarta persistence packages, compared by class name.
   */
  private boolean isEntityClass(Class<?> clas) {
    Annotation[] anns = clas.getAnnotations(); 
    for (int i = 0; i < anns.length; i++) {
        String annClassName = anns[i].annotationType().getName();
        log.info("Checking if entity {}, annotation {}", clas, annClassName);
        if ("jakarta.persistence.Entity".equals(annClassName)
            || "javax.persistence.Entity".equals(annClassName)
            || "jakarta.persistence.Converter".equals(annClassName)
            || "javax.persistence.Converter".equals(annClassName)
            || "jakarta.persistence.Embeddable".equals(annClassName)
            || "javax.persistence.Embeddable".equals(annClassName)
            || "jakarta.persistence.MappedSuperclass".equals(annClassName)
            || "javax.persistence.MappedSuperclass".equals(annClassName)) {
            return true;
        }
    }
    return false;
  }
}
