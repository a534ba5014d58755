/*
 * Keeps a javassist proxy standing in for a JAXB context so that the context's bean classes can be
 * reloaded while callers keep the same object. The handler builds a real context through the
 * factory and copies its instance fields onto the proxy. Each proxied call first checks the
 * context's bean classes for changes, at most as often as the throttler allows. A class-reload
 * event touching those classes flags the context, and the next call rebuilds it. Marshallers and
 * unmarshallers are bound to the proxy itself, while other calls run on the current real context.
 */
package org.zeroturnaround.jrebel.jaxb.java6.proxy;

import static org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString;

import com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl;
import com.sun.xml.internal.bind.v2.runtime.JaxBeanInfo;
import com.sun.xml.internal.bind.v2.runtime.MarshallerImpl;
import com.sun.xml.internal.bind.v2.runtime.unmarshaller.UnmarshallerImpl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.jaxb.java6.reload.JrContext;

public class JaxbContextProxyHandler implements MethodHandler, ClassEventListener {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private JaxbContextFactory contextFactory;
  /**
   * The proxy object whose fields mirror the current context; it is kept for the handler's whole
   * life, across rebuilds.
   */
  private final JAXBContextImpl proxy;
  /**
   * Volatile because onClassEvent reads it without holding the lock that findContext uses when
   * replacing it.
   */
  private volatile JAXBContextImpl context;
  private List<Field> updatableFields;
  private Field typeMapField;

  /**
   * Set by the reload listener and cleared under the lock in findContext just before a rebuild.
   */
  private volatile boolean reloadHappened;
  private final ReRunThrottler throttler = new ReRunThrottler();

  public JaxbContextProxyHandler(JaxbContextFactory contextFactory, JAXBContextImpl proxy) throws Exception {
    this.contextFactory = contextFactory;
    this.proxy = proxy;
    // Runs after both fields are assigned, because buildContext needs the factory and copies field
    // values into the proxy.
    this.context = buildContext();

    // Wrapped in a WeakReference, which by itself does not keep the handler reachable.
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));

    if (log.isTraceEnabled()) {
      log.trace("Create context '" + identityToString(this) + "'");
    }
  }

  private synchronized JAXBContextImpl findContext(Method proxyMethod) throws Exception {
    // Checking classes first lets any reload it triggers set reloadHappened before the flag is
    // read in this same call.
    flushClassReloads();

    if (reloadHappened) {
      log.info("Rebuilding context '" + identityToString(this) + "'");
      // The flag is cleared before building, so if buildContext throws, the old context stays in
      // use and no retry is flagged.
      reloadHappened = false;
      long now = System.currentTimeMillis();
      context = buildContext();
      log.info("Rebuilding context finished '" + identityToString(this) + "' took " + (System.currentTimeMillis() - now) + " ms");
    }

    return context;
  }

  private JAXBContextImpl buildContext() throws Exception {
    JAXBContextImpl context = contextFactory.buildContext();

    updateFields(context);

    return context;

  }

  // Copies all instance fields of the freshly built context into the proxy
  private void updateFields(JAXBContextImpl newContext) throws Exception {
    // Built once and reused on every rebuild; only non-static fields are copied, and they are made
    // accessible so private ones can be read and written.
    if (updatableFields == null) {
      Field[] declaredFields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(declaredFields.length);

      for (Field field : declaredFields) {
        if (!Modifier.isStatic(field.getModifiers())) {
          field.setAccessible(true);
          updatableFields.add(field);
        }
      }
    }

    for (Field field : updatableFields) {
      // Shallow copy: the proxy ends up sharing each field's object with the new context.
      field.set(proxy, field.get(newContext));
    }
  }

  private void flushClassReloads() throws Exception {
    if (!throttler.shouldThrottle()) {
      // buffer expired
      log.trace("Buffer has expired, gonna check JAXB classes for changes");

      if (typeMapField == null) {
        typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
        typeMapField.setAccessible(true);
      }

      // Reads the private typeMap by reflection and checks each registered bean's jaxbType for a
      // newer version.
      @SuppressWarnings("rawtypes")
      Collection<JaxBeanInfo> values = ((HashMap) typeMapField.get(context)).values();
      for (JaxBeanInfo jaxBeanInfo : values) {
        Class jaxbType = jaxBeanInfo.jaxbType;
        ReloaderFactory.getInstance().checkAndReload(jaxbType);
      }
    }
  }

  public Object invoke(Object self, Method overridden, Method forwarder, Object[] args) throws Throwable {
    if (log.isTraceEnabled()) log.trace("Invoking method on proxy '" + identityToString(this) + "' on " + overridden);

    // Resolved before dispatch, so even hashCode or equals can cause a check or a rebuild.
    JAXBContextImpl ctx = findContext(overridden);

    // Matching is by name only, so every overload with that name takes the same branch.
    if (overridden.getName().equals("createMarshaller")) {
      return createMarshaller();
    } else if (overridden.getName().equals("createUnmarshaller") && (true)) {
      return createUnmarshaller();
    } else if (overridden.getName().equals("hashCode")) {
      return System.identityHashCode(self);
    } else if (overridden.getName().equals("equals")) {
      return self == args[0];
    } else {
      try {
        return overridden.invoke(ctx, args);
      } catch (InvocationTargetException e) {
        // Unwraps the reflective wrapper so callers get the context's own exception.
        throw e.getTargetException();
      }
    }
  }

  public MarshallerImpl createMarshaller() {
    // Bound to the proxy rather than a specific context, so later rebuilds update what it sees
    // through the copied fields.
    return new MarshallerImpl(proxy, null);
  }

  public UnmarshallerImpl createUnmarshaller() {
    return new UnmarshallerImpl(proxy, null);
  }

  public void onClassEvent(int eventType, Class klass) {
    // Mark the context dirty if the reloaded class belongs to its reloadable class hierarchies

    // Jaxbcontext hidden behind a proxy check what classes it has
    JrContext unwrappedContext = tryCastToJrContext(context);
    if (unwrappedContext != null) {
      Set reloadableClassHierarchies = ReloaderUtil.getReloadableClassHierarchies(unwrappedContext.jrGetBeanClasses());
      if (reloadableClassHierarchies.contains(klass)) {
        if (log.isTraceEnabled()) {
          log.trace("Marked context dirty '" + identityToString(this) + "' context: " + identityToString(context) +
            " with classes: " + reloadableClassHierarchies);
        }

        reloadHappened = true;
      }
    }
  }

  private JrContext tryCastToJrContext(Object object) {
    if (object instanceof JrContext) {
      return (JrContext) object;
    }
    return null;
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }

}
