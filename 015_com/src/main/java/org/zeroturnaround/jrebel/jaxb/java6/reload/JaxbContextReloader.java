/*
 * Tracks reloadable JAXB contexts and rebuilds one lazily after any of its bean classes is
 * reloaded. create gives each JrContext a reloader and adds it to a shared registry. The master
 * listener passes every class event to checkDirty on each registered reloader, which only sets a
 * flag. The context's own methods then call checkAndReload, which builds a fresh instance through
 * jrNewInstance and copies its fields into the existing context, so references to it stay valid.
 */
package org.zeroturnaround.jrebel.jaxb.java6.reload;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Special kind of reloader for reloading context classes.
 * 
 */
public class JaxbContextReloader {

  private static final Logger log = LoggerFactory.getLogger("JAXB");
  private static final JaxbContextReloader[] ARRAY = new JaxbContextReloader[0];
  private final JrContext jrContext;
  /**
   * Built from the first context that is rebuilt and reused for every later copy; the synchronized
   * getter guards it.
   */
  private static List<Field> updatableFields;
  /**
   * Set on the class-event thread and read by callers of checkAndReload, hence volatile.
   */
  private volatile boolean reloadHappened;

  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();
  /**
   * The synchronized wrapper lets constructors on any thread add entries while the listener
   * snapshots it.
   */
  private static final Set<JaxbContextReloader> jaxbContexts = Collections.synchronizedSet(WeakUtil.<JaxbContextReloader> createWeakHashSet());
  /**
   * Registers itself from its initializer, so registration happens once, when this class is
   * initialized.
   */
  static final ClassEventListener masterListener = new ClassEventListener() {

    {
      ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
    }

    public int priority() {
      return 0;
    }

    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      StopWatch sw = log.createStopWatch("JaxB#dirtyChecks");
      try {
        // A snapshot array keeps reloaders created during the loop from disturbing it.
        for (JaxbContextReloader r : jaxbContexts.toArray(ARRAY)) {
          if (r != null) {
            r.checkDirty(klass);
          }
        }
      } finally {
        sw.stop();
      }
    }
  };

  private JaxbContextReloader(JrContext jrContext) {
    this.jrContext = jrContext;
    jaxbContexts.add(this);
    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "' '" + MiscUtil.identityToString(jrContext) + "'");
    }
  }

  /**
   * Returns null for anything that is not a JrContext.
   */
  public static JaxbContextReloader create(Object context) {
    if (!(context instanceof JrContext)) {
      return null;
    }
    JrContext ctx = (JrContext) context;
    return new JaxbContextReloader(ctx);
  }

  /**
   * The thread-local flag is set only while rebuilding and is cleared even if construction or
   * copying throws.
   */
  private void rebuild() throws Exception {
    reloading.set(Boolean.TRUE);
    try {
      JrContext context = jrContext.jrNewInstance();
      updateFields(context);
    } finally {
      reloading.set(null);
    }
  }

  /**
   * Excluding the injected fields lets the existing context keep its own reloader and constructor
   * arguments after a copy.
   */
  private static synchronized List<Field> getUpdateableFields(JrContext context) {
    if (updatableFields == null) {
      Field[] fields = context.getClass().getDeclaredFields();
      updatableFields = new ArrayList<Field>(fields.length);
      for (Field f : fields) {
        // Skip static fields and the injected reloader fields.
        if (Modifier.isStatic(f.getModifiers()) || "__reloader".equals(f.getName()) || "jrConstructorArgs".equals(f.getName())) {
          continue;
        }
        f.setAccessible(true);
        updatableFields.add(f);
      }
    }
    return updatableFields;
  }

  private void updateFields(JrContext context) throws Exception {
    for (Field f : getUpdateableFields(context)) {
      // Copies each value from the fresh instance onto the existing context, replacing its state
      // in place.
      f.set(jrContext, f.get(context));
    }
  }

  public void checkAndReload() throws Exception {
    if (reloadHappened) {
      log.info("Rebuilding context '{}'", MiscUtil.identityToString(jrContext));
      // Because the flag is cleared first, a class event arriving during the rebuild marks the
      // context dirty again for the next call.
      reloadHappened = false;
      long start = System.currentTimeMillis();
      rebuild();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took " + (System.currentTimeMillis() - start) + " ms");
    }
  }

  public void checkDirty(Class<?> clazz) {
    if (jrContext != null) {
      Set<Class<?>> classes = jrContext.jrGetBeanClasses();
      // Only a reloaded bean class of this context marks it dirty.
      if (classes.contains(clazz)) {
        if (log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: " + MiscUtil.identityToString(jrContext) + " with classes: " + classes);
        }
        reloadHappened = true;
      }
    }
  }

}
