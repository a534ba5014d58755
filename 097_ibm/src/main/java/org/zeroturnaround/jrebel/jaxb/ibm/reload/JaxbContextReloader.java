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
import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class JaxbContextReloader {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private final JrContext jrContext;
  
  private volatile JaxbContextFactory contextFactory;
  /**
   * Both field caches are filled lazily under the class lock and shared by all reloaders.
   */
  private static List<Field> updatableFields;
  private static Field typeMapField;

  private volatile boolean reloadHappened;
  
  private final ReRunThrottler throttler = new ReRunThrottler();

  /**
   * Marks that this thread is currently rebuilding a context, so that
   * contexts created during the rebuild are not registered again.
   */
  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

  /**
   * This set should be synchronized for safe manipulation.
   */
  private static final Set<JaxbContextReloader> jaxbContexts = Collections.synchronizedSet(WeakUtil.<JaxbContextReloader>createWeakHashSet());

  /**
   * Registered through a weak wrapper, so this static field is what keeps the listener reachable.
   */
  static final ClassEventListener masterListener = new ClassEventListener() {
    {
      ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.<ClassEventListener> weakCEL(this));
    }

    public int priority() {
      return PRIORITY_DEFAULT;
    }

    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
      StopWatch sw = log.createStopWatch("JaxB#dirtyChecks");
      try {
        // Iterate over a copy so the set's lock is not held during the checks.
        for (JaxbContextReloader r : new ArrayList<JaxbContextReloader>(jaxbContexts)) {
          if (r != null) r.checkDirty(klass);
        }
      } finally {
        sw.stop();
      }
    }
  };

  /**
   * jaxbContexts holds reloaders weakly, so registration alone does not keep this reloader alive.
   */
  private JaxbContextReloader(JrContext jrContext) {
    this.jrContext = jrContext;
    // Register for dirty checks on class events
    jaxbContexts.add(this);
    if(log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "' '" + MiscUtil.identityToString(jrContext) + "'");
    }
  }
  
  /**
   * Create an instance of the JaxbContextReloader for a corresponding JAXB context
   * @param context the JAXB context
   * @return an instance or null if the context type is not supported.
   */
  public static JaxbContextReloader create(Object context) {
    if (!(context instanceof JrContext)) return null;
    JrContext ctx = (JrContext) context;
    return new JaxbContextReloader(ctx);     
  }

  /**
   * Called from instrumented context creators.
   */
  public static void contextCreated(Object context, Object args[]) {
    // Ignore recreated contexts from within this reloader.
    if (reloading.get() != null) return;

    // Contexts whose class was not patched have no reloader and are ignored.
    if(!(context instanceof JrContext)) {
      return;
    }
    JrContext ctx = (JrContext) context;
    JaxbContextFactory ctxf = new JaxbContextFactory(args);
    ctx.jrGetReloader().setJaxbContextFactory(ctxf);
  }
  
  private void setJaxbContextFactory(JaxbContextFactory ctxf) {
    contextFactory = ctxf;
  }
  /**
   * Rebuilds and updates the fields of jrContext
   */
  private void rebuild() throws Exception {
    // Register self as rebuilding current context.
    reloading.set(Boolean.TRUE);
    try {
      // caution: this triggers call to contextCreated().
      JAXBContextImpl context = contextFactory.buildContext();
      updateFields(context);
    } finally {
      reloading.set(null);
    }
  }
  /**
   * Every instance field except __reloader is copied from a freshly built context into the
   * existing one, so holders of the old instance see the new state while keeping their own
   * reloader and factory.
   */
  private synchronized static List<Field> getUpdateableFields() {
    if(updatableFields == null) {
      Field[] fields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(fields.length);
      for (Field f : fields) {
        // Do not update static fields
        if(Modifier.isStatic(f.getModifiers())) continue;
        // Do not update own reloader
        if("__reloader".equals(f.getName())) continue;
        f.setAccessible(true);
        updatableFields.add(f);
      }
    }
    return updatableFields;
  }
  private void updateFields(JAXBContextImpl context) throws Exception {
    for(Field f : getUpdateableFields()) {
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
    // Throttled, so repeated calls within the throttle window skip the per-type checks.
    if (throttler.shouldThrottle()) return;

    log.trace("Buffer has expired, gonna check JAXB classes for changes");
    @SuppressWarnings("unchecked")
    HashMap<QName, JaxBeanInfo> typeMap = (HashMap<QName, JaxBeanInfo>) getTypeMapField().get(jrContext);
    // Each bound type is checked for changes. A reload raises class events that reach checkDirty
    // and set reloadHappened.
    for (JaxBeanInfo info : typeMap.values()) {
      Class<?> cl = info.jaxbType;
      ReloaderFactory.getInstance().checkAndReload(cl);
    }
  }
  
  public void checkAndReload() throws Exception {
    // Skip uninitialized reloaders
    if (contextFactory == null) {
      return;
    }
    
    flushClassReloads();
    
    if (reloadHappened) {
      log.info("Rebuilding context '{}'", MiscUtil.identityToString(jrContext));
      // The flag is cleared before rebuilding, so a change marked during the rebuild causes
      // another rebuild on a later call. If rebuild throws, the flag stays cleared.
      reloadHappened = false;
      long start = System.currentTimeMillis();
      rebuild();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(jrContext) + "' took " + (System.currentTimeMillis() - start) + " ms");
    }
  }
  
  public void checkDirty(Class<?> clazz) {

    // Contexts never given a factory, because they were created outside the patched creators, are
    // never marked dirty.
    if (jrContext != null && contextFactory != null) {
      Set<Class<?>> classes = jrContext.jrGetBeanClasses();
      // Also check superclasses
      if (MiscIntegrationFactory.getInstance().isLegacyAgent()) {
        // Only on the legacy agent does a change to a superclass of a bean class also count.
        classes = ReloaderUtil.getReloadableClassHierarchies(classes);
      }
      if (classes.contains(clazz)) {
        if(log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: " + MiscUtil.identityToString(jrContext) + " with classes: " + classes);
        }
        reloadHappened = true;
      }
    }
  }

}
