/*
 * Keeps one reloader per patched JAXB context and rebuilds that context after one of its bean
 * classes is reloaded. contextCreated stores a JaxbContextFactory on the context's reloader.
 * masterListener passes each class event to every live reloader, and checkDirty sets
 * reloadHappened when the class is one of the context's bean classes. When a factory exists and
 * the flag is set, checkAndReload builds a new JAXBContextImpl and copies its instance fields into
 * the existing context object.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl;
import com.ibm.jtc.jax.xml.bind.v2.runtime.JaxBeanInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Rebuilds a JAXB context with its original constructor arguments when one of its bean classes is reloaded,
 * and copies the fields of the rebuilt context into the existing one.
 */
public class JaxbContextReloader {
  private static final Logger
      log = LoggerFactory.getLogger("JAXB");

  private final JrContext jrContext;
  /**
   * Volatile because it is written on the thread that created the context and read from event and
   * check threads. It stays null until contextCreated runs, which keeps both checkDirty and
   * checkAndReload inactive.
   */
  private volatile JaxbContextFactory contextFactory;

  private static List<Field> updatableFields;
  private static Field typeMapField;

  private final ReRunThrottler
    throttler = new ReRunThrottler();

  private volatile boolean
      reloadHappened;

  /**
   * Set only on the rebuilding thread and only while rebuild runs, and contextCreated returns
   * early when it finds it set.
   */
  private static final ThreadLocal<Boolean>
      reloading = new ThreadLocal<Boolean>();

  /**
   * A weak set, so a reloader drops out once nothing else references it, and synchronized because
   * constructors may add to it from any thread.
   */
  private static final Set<JaxbContextReloader>
      jaxbContexts = Collections.synchronizedSet(WeakUtil.<JaxbContextReloader>createWeakHashSet());
  static final ClassEventListener
      masterListener = new ClassEventListener() {
        {
          // Runs when the static field is initialized, so the listener is registered once, and the
          // static reference keeps the weakly wrapped listener alive.
          final ReloaderFactory rf = ReloaderFactory.getInstance();
          rf.addClassReloadListener(WeakUtil.weakCEL(this));
        }

        public int priority() {
          return 0;
        }

        public void onClassEvent(int eventType, Class<?> klass) throws Exception {
          StopWatch sw = log.createStopWatch("JaxB#dirtyChecks");
          try {
            // Iterates over a copy so that other threads adding reloaders during the loop do not
            // disturb the iteration.
            for (JaxbContextReloader r : new ArrayList<JaxbContextReloader>(jaxbContexts)) {
              if (r != null) r.checkDirty(klass);
            }
          } finally { sw.stop(); }
        }
      };

  private JaxbContextReloader(JrContext jrContext) {
    this.jrContext = jrContext;
    jaxbContexts.add(this);

    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "' '" + MiscUtil.identityToString(jrContext) + "'");
    }
  }

  public static JaxbContextReloader create(Object context) {
    if (!(context instanceof JrContext)) return null;
    JrContext ctx = (JrContext) context;

    return new JaxbContextReloader(ctx);
  }

  /**
   * Called from the patched JAXBContextFactory right after a JAXBContextImpl has been constructed.
   */
  public static void contextCreated(Object context, Object[] args) {
    if (reloading.get() != null) return;  // avoid feedback loop

    if (!(context instanceof JrContext)) return;
    JrContext ctx = (JrContext) context;

    // The JaxbContextFactory constructor throws RuntimeException if no JAXBContextImpl constructor
    // takes args.length parameters.
    JaxbContextFactory ctxf = new JaxbContextFactory(args);
    ctx.jrGetReloader().setJaxbContextFactory(ctxf);
  }

  /**
   * Stores the factory used to recreate the context.
   */
  private void setJaxbContextFactory(JaxbContextFactory ctxf) {
    this.contextFactory = ctxf;
  }

  private void rebuild() throws Exception {
    // reloading is cleared in finally, so a failed build does not leave contextCreated disabled on
    // this thread.
    reloading.set(Boolean.TRUE);
    try {
      JAXBContextImpl context = contextFactory.buildContext();
      updateFields(context);
    } finally {
      reloading.set(null);
    }
  }

  private synchronized static List<Field> getUpdateableFields() {
    if (updatableFields == null) {

        Field[] fields = JAXBContextImpl.class.getDeclaredFields();
        updatableFields = new ArrayList<Field>(fields.length);
        for (Field f : fields) {
          // Only fields declared on JAXBContextImpl itself are listed, not inherited ones. A field
          // named __reloader is skipped, so the existing context keeps its own value for it.
          if (Modifier.isStatic(f.getModifiers()) || "__reloader".equals(f.getName())) continue;
          f.setAccessible(true);
          updatableFields.add(f);
        }
    }
    return updatableFields;
  }

  private void updateFields(JAXBContextImpl context) throws Exception {
    for (Field f : getUpdateableFields()) {
      f.set(jrContext, f.get(context));
    }
  }

  private synchronized static Field getTypeMapField() throws Exception {
    if (typeMapField == null) {
      typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
      typeMapField.setAccessible(true);
    }
    return typeMapField;
  }

  private void flushClassReloads() throws Exception {
    // When the throttler allows it, each bean class in typeMap goes to
    // ReloaderFactory.checkAndReload, so pending changes can be reloaded and reported through
    // masterListener before reloadHappened is read.
    if (!throttler.shouldThrottle()) {
      log.trace("Buffer has expired, gonna check JAXB classes for changes");

      // the bean info instances are only reachable through the private typeMap field
      HashMap<QName, JaxBeanInfo> typeMap = (HashMap<QName, JaxBeanInfo>) getTypeMapField().get(jrContext);
      for (JaxBeanInfo info : typeMap.values()) {
        Class<?> cl = info.jaxbType;
        ReloaderFactory.getInstance().checkAndReload(cl);
      }
    }
  }

  /**
   * Checks the context's bean classes for changes and rebuilds the context if any of them was reloaded.
   * @throws Exception Rebuild can fail.
   */
  public void checkAndReload() throws Exception {
    if (contextFactory == null) return;
    flushClassReloads();
    if (reloadHappened) { // check if we are dirty
      log.info("Rebuilding context '{}'", MiscUtil.identityToString(jrContext));
      // Cleared before rebuilding, so if rebuild throws, the context is not rebuilt again until
      // another of its classes raises an event.
      reloadHappened = false;
      long start = System.currentTimeMillis();
      rebuild();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took " + (System.currentTimeMillis() - start) + " ms");
    }
  }

  public void checkDirty(Class<?> clazz) {
    if (jrContext != null && contextFactory != null) {
      Set<Class<?>> classes = jrContext.jrGetBeanClasses();
      if (classes.contains(clazz)) {
        if (log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: " + MiscUtil.identityToString(jrContext) + " with classes: " + classes);
        }
        reloadHappened = true;
      }
    }
  }
}
