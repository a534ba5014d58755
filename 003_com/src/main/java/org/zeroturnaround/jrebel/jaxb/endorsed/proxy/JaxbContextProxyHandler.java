/*
 * Keeps a proxy JAXBContextImpl pointed at a context that is rebuilt when its bound classes
 * change. The constructor builds a real context through the factory and copies every non-static
 * field of JAXBContextImpl from it onto the proxy. It then registers the handler for class reload
 * events. Each call on the proxy goes through invoke, which first runs findContext: a throttled
 * scan asks the reloader to check every bean class, onClassEvent sets reloadHappened for a
 * relevant class, and a set flag causes a rebuild and a fresh field copy. Marshallers and
 * unmarshallers are built on the proxy, and other calls go to the current real context.
 */
package org.zeroturnaround.jrebel.jaxb.endorsed.proxy;

import com.sun.xml.bind.v2.runtime.JAXBContextImpl;
import com.sun.xml.bind.v2.runtime.JaxBeanInfo;
import com.sun.xml.bind.v2.runtime.MarshallerImpl;
import com.sun.xml.bind.v2.runtime.unmarshaller.UnmarshallerImpl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.jaxb.endorsed.reload.JrContext;

public class JaxbContextProxyHandler implements MethodHandler, ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private JaxbContextFactory contextFactory;
  private final JAXBContextImpl proxy;
  /**
   * Current real context; volatile because onClassEvent reads it outside the lock that findContext
   * holds while replacing it.
   */
  private volatile JAXBContextImpl context;
  /**
   * Non-static fields of JAXBContextImpl, collected on the first updateFields call and reused
   * after that.
   */
  private List<Field> updatableFields;
  private Field typeMapField;

  /**
   * Set by onClassEvent and cleared by findContext before a rebuild; volatile so a set made in a
   * reload callback is seen by the next call.
   */
  private volatile boolean reloadHappened;
  private final ReRunThrottler throttler = new ReRunThrottler();

  public JaxbContextProxyHandler(JaxbContextFactory factory, JAXBContextImpl proxy) throws Exception {
    this.contextFactory = factory;
    this.proxy = proxy;
    this.context = buildContext();

    // The reloader holds the handler only through a weak reference, so registration alone does not
    // keep it alive.
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));

    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "'");
    }

  }

  /**
   * Synchronized so only one thread scans and rebuilds at a time; the flag is cleared before
   * building, so if buildContext throws, no rebuild is tried again until another class event sets
   * it.
   */
  private synchronized JAXBContextImpl findContext(Method m) throws Exception {
    flushClassReloads();
    if (reloadHappened) {
      log.info("Rebuilding context '" + MiscUtil.identityToString(this) + "'");
      reloadHappened = false;
      final long start = System.currentTimeMillis();
      context = buildContext();
      log.info("Rebuilding context finished '" + MiscUtil.identityToString(this) + "' took " + (System.currentTimeMillis() - start) + " ms");
    }

    return context;
  }

  private JAXBContextImpl buildContext() throws Exception {
    JAXBContextImpl context = this.contextFactory.buildContext();
    updateFields(context);
    return context;
  }

  private void updateFields(JAXBContextImpl context) throws Exception {
    if (updatableFields == null) {
      Field[] fields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(fields.length);
      for (Field field : fields) {
        // we'd better leave static fields alone (or nasty stuff could ensue)
        if (!Modifier.isStatic(field.getModifiers())) {
          field.setAccessible(true);
          updatableFields.add(field);
        }
      }
    }

    // Copies each field value from the new context onto the proxy, so code that reads the proxy's
    // fields, such as the marshallers created on the proxy, sees the rebuilt state.
    for (Field field : updatableFields) {
      field.set(proxy, field.get(context));
    }
  }

  @SuppressWarnings({"unchecked"})
  private void flushClassReloads() throws Exception {
    // ReRunThrottler decides whether a scan is due; while it throttles, no class is checked and
    // findContext keeps the current context.
    if (throttler.shouldThrottle()) {
      return;
    }

    log.trace("Buffer has expired, gonna check JAXB classes for changes");

    // The typeMap field is looked up and made accessible once, then reused.
    if (typeMapField == null) {
      typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
      typeMapField.setAccessible(true);
    }

    // Reads the bean map of the real context, not of the proxy.
    HashMap<Class, JaxBeanInfo> typeMap = (HashMap<Class, JaxBeanInfo>) typeMapField.get(context);

    for (JaxBeanInfo jaxBeanInfo : typeMap.values()) {
      Class clazz = jaxBeanInfo.jaxbType;

      // class reload will propagate to any of the registered reload listeners (i.e. this handler)
      ReloaderFactory.getInstance().checkAndReload(clazz);

    }
  }


  public Object invoke(final Object self, final Method method, final Method proceed, final Object[] args)
      throws Throwable {

    if (log.isTraceEnabled()) {
      log.trace("Invoking method on proxy '" + MiscUtil.identityToString(this) + "' on " + method);
    }


    final JAXBContextImpl context = findContext(method); // polls for changes as well

    // Marshaller and unmarshaller creation is handled here instead of being delegated, so they are
    // bound to the proxy rather than to a context that a later rebuild replaces.
    if (method.getName().equals("createMarshaller")) {
      return createMarshaller();
    } else {
      if (method.getName().equals("createUnmarshaller") && true) {
        return createUnmarshaller();
      } else {
        // Identity-based hashCode and equals on the proxy itself keep its hashing stable across
        // rebuilds that swap the delegate.
        if (method.getName().equals("hashCode")) {
          return System.identityHashCode(self);
        } else {
          if (method.getName().equals("equals")) {
            return self == args[0];
          }
        }
      }
    }

    try {
      // Unwraps InvocationTargetException so callers see the exception the context method threw.
      return method.invoke(context, args);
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

  public void onClassEvent(int event, Class clazz) {
    // Only a context that implements JrContext can report its bean classes; otherwise no event
    // marks the context dirty.
    final JrContext jrContext = tryCastToJrContext(context);
    if (jrContext != null) {
      Set activeClasses = jrContext.jrGetBeanClasses();
      // A change to any class in the reloadable hierarchies of the bound bean classes marks the
      // context for a rebuild on the next call.
      Set classesAffectingWholeContext = ReloaderUtil.getReloadableClassHierarchies(activeClasses);
      if (classesAffectingWholeContext.contains(clazz)) {
        if (log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "' context: " + MiscUtil.identityToString(context) + " with classes: " + classesAffectingWholeContext);
        }
        reloadHappened = true;
      }
    }
  }

  private JrContext tryCastToJrContext(Object context) {
    if (context instanceof JrContext) {
      return (JrContext) context;
    }
    return null;
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }
}
