/*
 * Keeps one instrumented JAXBContextImpl in step with class reloads. The context creates its
 * reloader, then contextCreated stores a factory holding its constructor arguments, and
 * onClassEvent marks the reloader dirty when a changed class is in the context's bean class
 * hierarchies. Each guarded public call on the context enters checkAndReload. That method asks for
 * reloads of the bound types and, if the reloader is dirty, builds a new context and copies its
 * instance fields into the live one.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl;
import com.ibm.jtc.jax.xml.bind.v2.runtime.JaxBeanInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Listens to class reload events and rebuilds JAXBContext if any of its
 * associated classes have changed.
 */
public class JaxbContextReloader implements ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private final JrContext jrContext;
  private volatile JaxbContextFactory contextFactory;
  private List<Field> updatableFields;
  private Field typeMapField;

  private volatile boolean reloadHappened;

  /**
   * Set only while rebuild runs on this thread, so any contextCreated call made meanwhile on this
   * thread returns without replacing a factory.
   */
  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

  private JaxbContextReloader(JrContext jrContext) {
    this.jrContext = jrContext;
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));
    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "' '"
          + MiscUtil.identityToString(jrContext) + "'");
    }
  }

  public static JaxbContextReloader create(Object context) {
    if (!(context instanceof JrContext)) {
      return null;
    }
    JrContext ctx = (JrContext) context;
    return new JaxbContextReloader(ctx);
  }

  public static void contextCreated(Object context, Object[] args) {
    if (reloading.get() != null) {
      return;
    }
    if (!(context instanceof JrContext)) {
      return;
    }

    JrContext ctx = (JrContext) context;
    // Throws RuntimeException when JAXBContextImpl has no declared constructor with as many
    // parameters as args.
    JaxbContextFactory ctxf = new JaxbContextFactory(args);
    ctx.jrGetReloader().setJaxbContextFactory(ctxf);
  }

  private void setJaxbContextFactory(JaxbContextFactory ctxf) {
    this.contextFactory = ctxf;
  }

  private void rebuild() throws Exception {
    reloading.set(Boolean.TRUE);
    try {
      // A fresh context is built from the saved arguments, and only its field values are used
      // afterwards.
      JAXBContextImpl context = contextFactory.buildContext();
      updateFields(context);
    }
    finally {
      // Cleared in finally, so a failed build does not leave contextCreated disabled on this
      // thread.
      reloading.set(null);
    }
  }

  /**
   * Fields to update after rebuilding context.
   */
  @SuppressWarnings("unchecked")
  private synchronized List<Field> getUpdateableFields() {
    if (updatableFields == null) {
      Field[] fields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(fields.length);
      for (Field f : fields) {
        // __reloader is skipped so the live context keeps its own reloader, with its factory and
        // listener registration, instead of taking the fresh context's.
        if (!Modifier.isStatic(f.getModifiers()) && !"__reloader".equals(f.getName())) {
          f.setAccessible(true);
          updatableFields.add(f);
        }
      }
    }
    return updatableFields;
  }

  private void updateFields(JAXBContextImpl context) throws Exception {
    for (Field f : getUpdateableFields()) {
      // Copying into jrContext rather than swapping objects means callers that hold the old
      // context reference see the rebuilt state.
      f.set(jrContext, f.get(context));
    }
  }

  private synchronized Field getTypeMapField() throws Exception {
    if (typeMapField == null) {
      typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
      typeMapField.setAccessible(true);
    }
    return typeMapField;
  }

  private final ReRunThrottler throttler = new ReRunThrottler();

  private void flushClassReloads() throws Exception {
    if (throttler.shouldThrottle()) {
      return;
    }

    log.trace("Buffer has expired, gonna check JAXB classes for changes");
    // typeMap maps QNames to bean infos. Each bean's jaxbType is passed to ReloaderFactory's
    // checkAndReload, which can fire onClassEvent and set reloadHappened.
    HashMap<QName, JaxBeanInfo> typeMap = (HashMap<QName, JaxBeanInfo>) getTypeMapField().get(jrContext);
    for (JaxBeanInfo info : typeMap.values()) {
      Class<?> cl = info.jaxbType;
      ReloaderFactory.getInstance().checkAndReload(cl);
    }
  }

  public void checkAndReload() throws Exception {
    // no factory, nothing we can do
    if (contextFactory == null) {
      return;
    }

    // Runs before the flag test so that reload events raised by these checks can be acted on in
    // this same call.
    flushClassReloads();

    if (reloadHappened) {
      log.info("Rebuilding context '" + MiscUtil.identityToString(jrContext) + "'");
      // Cleared before rebuilding, so if rebuild throws, no retry happens until another class
      // event marks the context dirty.
      reloadHappened = false;
      long start = System.currentTimeMillis();
      rebuild();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took "
          + (System.currentTimeMillis() - start) + " ms");
    }
  }

  public void onClassEvent(int event, Class<?> clazz) {
    if (jrContext == null) {
      return;
    }
    // Only if context was already initialized
    if (contextFactory == null) {
      return;
    }

    // Recomputed on every event from the beanInfoMap keys, so classes added to the context's map
    // are covered.
    Set<Class<?>> classes = ReloaderUtil.getReloadableClassHierarchies(jrContext.jrGetBeanClasses());

    if (classes.contains(clazz)) {
      if (log.isTraceEnabled()) {
        log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: "
            + MiscUtil.identityToString(jrContext) + " with classes: " + classes);
      }
      reloadHappened = true;
    }
  }

  public int priority() {
    return 0;
  }

}
