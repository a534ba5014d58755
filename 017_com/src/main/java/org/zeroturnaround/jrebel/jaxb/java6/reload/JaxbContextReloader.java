/*
 * Keeps a live JAXBContextImpl in step with reloaded bean classes. When a context is constructed,
 * contextCreated wraps its constructor arguments in a factory and stores it on that context's own
 * reloader. Class events for the context's bean class hierarchies then mark it dirty. A later
 * checkAndReload first runs a throttled check of the types in the type map. If any were dirty, it
 * builds a new context from the factory and copies that context's instance fields into the live
 * one. A thread-local flag keeps the construction done during a rebuild from replacing the stored
 * factory.
 */
package org.zeroturnaround.jrebel.jaxb.java6.reload;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;
import com.sun.xml.internal.bind.v2.runtime.JaxBeanInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Reloads a JAXBContext.
 * 
 * The context has to implement {@link JrContext}, which gives the reloading logic its bean classes and its reloader.
 * 
 */
public class JaxbContextReloader implements ClassEventListener {

  private final static Logger log = LoggerFactory.getLogger("JAXB");

  private final JrContext jrContext;
  private volatile JaxbContextFactory contextFactory;
  private List<Field> updatableFields;
  private Field typeMapField;
  /**
   * Set by onClassEvent and read and cleared in checkAndReload, which may run on another thread,
   * hence volatile.
   */
  private volatile boolean reloadHappened;
  /**
   * Non-null only while rebuild runs, so the static contextCreated hook ignores the context the
   * factory itself builds.
   */
  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();
  private final ReRunThrottler throttler = new ReRunThrottler();

  private JaxbContextReloader(JrContext jrContext) {
    this.jrContext = jrContext;
    // Registered through a WeakReference, so this registration alone does not keep the reloader
    // reachable.
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));

    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "' '" + MiscUtil.identityToString(jrContext)
          + "'");
    }
  }

  /**
   * Returns null for any bean that does not implement JrContext, so callers must handle a missing
   * reloader.
   */
  public static JaxbContextReloader create(Object bean) {
    if (!(bean instanceof JrContext)) {
      return null;
    }

    JrContext jrContext = (JrContext) bean;
    return new JaxbContextReloader(jrContext);
  }

  public static void contextCreated(Object context, Object[] args) {
    if (reloading.get() != null) {
      return;
    }
    if (!(context instanceof JrContext)) {
      return;
    }
    JrContext jrContext = (JrContext) context;

    JaxbContextFactory factory = new JaxbContextFactory(args);

    jrContext.jrGetReloader().setJaxbContextFactory(factory);
  }

  private void setJaxbContextFactory(JaxbContextFactory factory) {
    this.contextFactory = factory;
  }

  private void rebuild() throws Exception {
    reloading.set(Boolean.TRUE);
    try {
      // Cleared in finally so that a failing build does not leave later context creations on this
      // thread ignored.
      updateFields(contextFactory.buildContext());
    } finally {
      reloading.set(null);
    }
  }

  private synchronized List<Field> getUpdateableFields() {
    if (updatableFields == null) {
      Field[] ff = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(ff.length);
      for (Field f : ff) {
        // The live context keeps its own __reloader rather than taking the fresh instance's, and
        // static state is shared anyway.
        if (!Modifier.isStatic(f.getModifiers()) && !"__reloader".equals(f.getName())) {
          f.setAccessible(true);
          updatableFields.add(f);
        }
      }
    }
    return updatableFields;
  }

  private void updateFields(JAXBContextImpl result) throws Exception {
    for (Field f : getUpdateableFields()) {
      // Field.set requires jrContext to be a JAXBContextImpl instance, which is what the
      // instrumented class provides.
      f.set(jrContext, f.get(result));
    }
  }

  private synchronized Field getTypeMapField() throws Exception {
    if (typeMapField == null) {
      typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
      typeMapField.setAccessible(true);
    }

    return typeMapField;
  }

  private void flushClassReloads() throws Exception {
    // Skips the type-map scan when the throttler reports a recent run.
    if (!throttler.shouldThrottle()) {
      log.trace("Buffer has expired, gonna check JAXB classes for changes");
      @SuppressWarnings("rawtypes")
      HashMap typeMap = (HashMap) getTypeMapField().get(jrContext);

      for (Object aTypeMap : typeMap.values()) {
        JaxBeanInfo info = (JaxBeanInfo) aTypeMap;
        Class<?> jaxbType = info.jaxbType;

        // A reload triggered here can fire onClassEvent, which sets reloadHappened, so the check
        // just after this call in checkAndReload sees it in the same pass.
        ReloaderFactory.getInstance().checkAndReload(jaxbType);
      }
    }
  }

  public void checkAndReload() throws Exception {
    // Without a factory there is nothing to rebuild from; onClassEvent ignores events in this
    // state as well.
    if (contextFactory == null) {
      return; // context has not yet been constructed
    }
    flushClassReloads();
    if (reloadHappened) {
      log.info("Rebuilding context '" + MiscUtil.identityToString(jrContext) + "'");
      // Cleared before rebuilding so that events arriving during the rebuild mark the context
      // again. If rebuild throws, the flag stays cleared.
      reloadHappened = false;
      long start = System.currentTimeMillis();
      rebuild();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took "
          + (System.currentTimeMillis() - start) + " ms");
    }
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    if (jrContext == null) {
      return;
    }

    if (contextFactory == null) {
      return;
    }

    Set<Class<?>> hierarchies = ReloaderUtil.getReloadableClassHierarchies(jrContext.jrGetBeanClasses());

    if (hierarchies.contains(klass)) {
      if (log.isTraceEnabled()) {
        log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: "
            + MiscUtil.identityToString(jrContext) + " with classes: " + hierarchies);
      }
      reloadHappened = true;
    }
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }
}
