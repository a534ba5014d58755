/*
 * Keeps a JAXB context proxy mirroring a freshly rebuilt context whenever one of its bean classes
 * is reloaded. Every call on the proxy goes through invoke, which first has the reloader check the
 * context's registered types (at most once per throttle window) and, if a class event marked the
 * context dirty, rebuilds the real context through the factory and copies its instance fields into
 * the proxy object. Marshallers and unmarshallers are created on the proxy itself, so they see the
 * copied state, while other calls are forwarded reflectively to the current real context. The
 * dirty flag is shared between the class event callback and the synchronized lookup.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.proxy;

import com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl;
import com.ibm.jtc.jax.xml.bind.v2.runtime.JaxBeanInfo;
import com.ibm.jtc.jax.xml.bind.v2.runtime.MarshallerImpl;
import com.ibm.jtc.jax.xml.bind.v2.runtime.unmarshaller.UnmarshallerImpl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JaxbContextFactory;
import org.zeroturnaround.jrebel.jaxb.ibm.reload.JrContext;

public class JaxbContextProxyHandler implements MethodHandler, ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("JAXB");
  private JaxbContextFactory contextFactory;
  private final JAXBContextImpl proxy;
  /**
   * Volatile because onClassEvent reads it without the lock while findContext may replace it.
   */
  private volatile JAXBContextImpl context;
  private List<Field> updatableFields;
  private Field typeMapField;
  /**
   * Set by onClassEvent and cleared only inside the synchronized findContext.
   */
  private volatile boolean reloadHappened = false;
  private final ReRunThrottler throttler = new ReRunThrottler();

  public JaxbContextProxyHandler(JaxbContextFactory factory, JAXBContextImpl proxy) throws Exception {
    this.contextFactory = factory;
    this.proxy = proxy;
    this.context = buildContext();
    // The reloader holds this listener only through a weak reference.
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));
    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "'");
    }
  }

  /**
   * Synchronized so that concurrent calls after one reload rebuild the context once; later callers
   * see the flag already cleared.
   */
  private synchronized JAXBContextImpl findContext(Method m) throws Exception {
    flushClassReloads();
    if (reloadHappened) {
      log.info("Rebuilding context '" + MiscUtil.identityToString(this) + "'");
      // Cleared before building, so a class event arriving during the rebuild marks the context
      // dirty again for the next call.
      reloadHappened = false;
      long start = System.currentTimeMillis();
      context = buildContext();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(this) + "' took " + (System.currentTimeMillis() - start) + " ms");
    }
    return context;
  }

  private JAXBContextImpl buildContext() throws Exception {
    JAXBContextImpl context = contextFactory.buildContext();
    updateFields(context);
    return context;
  }

  /**
   * The field list is gathered once, from fields declared directly on JAXBContextImpl, skipping
   * static ones; copying each value into the proxy makes the proxy instance carry the new
   * context's state.
   */
  private void updateFields(JAXBContextImpl context) throws Exception {
    if (updatableFields == null) {
      Field[] fields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(fields.length);
      for (Field f : fields) {
        if (!Modifier.isStatic(f.getModifiers())) {
          f.setAccessible(true);
          updatableFields.add(f);
        }
      }
    }
    for (Field f : updatableFields) {
      f.set(proxy, f.get(context));
    }
  }

  private void flushClassReloads() throws Exception {
    // The throttler limits how often the registered types are scanned, so most calls skip the
    // scan.
    if (!throttler.shouldThrottle()) {
      log.trace("Buffer has expired, gonna check JAXB classes for changes");
      if (typeMapField == null) {
        typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
        typeMapField.setAccessible(true);
      }
      //iterate over registered classes and reload them if necessary
      HashMap<QName, JaxBeanInfo> typeMap = (HashMap<QName, JaxBeanInfo>) typeMapField.get(context);
      for (JaxBeanInfo info : typeMap.values()) {
        Class<?> cl = info.jaxbType;
        ReloaderFactory.getInstance().checkAndReload(cl);
      }
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Method proceed, Object[] args) throws Throwable {
    if (log.isTraceEnabled()) {
      log.trace("Invoking method on proxy '" + MiscUtil.identityToString(this) + "' on " + method);
    }
    JAXBContextImpl ctx = findContext(method);
    // Built on the proxy rather than ctx, so they keep working with whatever state later rebuilds
    // copy into it.
    if (method.getName().equals("createMarshaller")) {
      return createMarshaller();
    }
    if (method.getName().equals("createUnmarshaller")) {
      boolean useProxy = true;
      if (useProxy) {
        return createUnmarshaller();
      }
    }
    // Identity-based hashCode and equals keep the proxy a stable key across rebuilds; equals is
    // true only for the very same proxy instance.
    if (method.getName().equals("hashCode")) {
      return System.identityHashCode(proxy);
    }
    if (method.getName().equals("equals")) {
      return proxy == args[0];
    }
    try {
      return method.invoke(ctx, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  public MarshallerImpl createMarshaller() {
    return new MarshallerImpl(proxy, null);
  }

  public UnmarshallerImpl createUnmarshaller() {
    return new UnmarshallerImpl(proxy, null);
  }

  @Override
  public void onClassEvent(int event, Class klass) {
    // Only contexts implementing JrContext expose their bean classes, so other contexts are never
    // marked dirty here.
    JrContext jrContext = tryCastToJrContext(context);
    if (jrContext != null) {
      //check if reloaded class is in the set of current context classes
      Set<Class<?>> classes = ReloaderUtil.getReloadableClassHierarchies(jrContext.jrGetBeanClasses());
      if (classes.contains(klass)) {
        if (log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: " + MiscUtil.identityToString(context) + " with classes: " + classes);
        }
        reloadHappened = true;
      }
    }
  }

  private JrContext tryCastToJrContext(Object context) {
    if (context instanceof JrContext) {
      return (JrContext) context;
    } else {
      return null;
    }
  }

  @Override
  public int priority() {
    return PRIORITY_DEFAULT;
  }
}
