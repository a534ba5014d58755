/*
 * Serves as the method handler behind a proxied JAXBContextImpl and as a class reload listener. On
 * creation it builds a real context, copies that context's instance fields onto the proxy and
 * registers itself. Each proxied call first checks, at most once per check interval, whether the
 * bean classes in the current context's typeMap have changed. Any class event marks the handler
 * dirty, and the next call rebuilds the context and copies its fields again. createMarshaller and
 * createUnmarshaller are answered using the proxy, and every other method is forwarded to the
 * current context.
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
import java.util.Map;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Proxy Handler keeps track of reloads and rebuilds the context when necessary.
 * Proxies calls to the actual JAXBContextImpl instance.
 */
public class JaxbContextProxyHandler implements MethodHandler, ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private JaxbContextFactory contextFactory;

  /**
   * The proxy carries copies of the current context's fields, so marshallers built on it see the
   * latest state.
   */
  private JAXBContextImpl proxy;

  /**
   * This is the real instance that calls are forwarded to. It is replaced only inside findContext,
   * under this handler's lock.
   */
  private JAXBContextImpl context;

  private List<Field> updatableFields;

  private Field typeMapField;

  /**
   * The field is volatile because onClassEvent writes it without taking the lock that findContext
   * holds.
   */
  private volatile boolean reloadHappened;

  /**
   * The field starts at construction time, so the first change check runs only after one full
   * interval has passed.
   */
  private volatile long lastReloadCheck = System.currentTimeMillis();

  /**
   * The interval is read once and compared against currentTimeMillis, so it is treated as
   * milliseconds.
   */
  private static final int reloadCheckInterval = ConfigurationFactory.getInstance().getCheckInterval();

  public JaxbContextProxyHandler(JaxbContextFactory contextFactory, JAXBContextImpl proxy) throws Exception {
    this.contextFactory = contextFactory;
    this.proxy = proxy;

    this.context = buildContext();

    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));
    if (log.isTraceEnabled()) {
      log.trace("Create context '" + MiscUtil.identityToString(this) + "'");
    }
  }

  /**
   * The method is synchronized so concurrent calls cannot rebuild twice or see a half-swapped
   * context. The flag is cleared before rebuilding, so an event that arrives during the rebuild is
   * kept for the next call. If buildContext throws, the old context stays in place and the flag
   * remains cleared.
   */
  private synchronized JAXBContextImpl findContext(Method method) throws Exception {
    flushClassReloads();
    if (reloadHappened) {
      log.info("Rebuilding context '" + MiscUtil.identityToString(this) + "'");
      reloadHappened = false;
      context = buildContext();
    }

    return context;
  }

  /**
   * The fields must be copied from the finished new instance, so the order of build then copy
   * matters.
   */
  private JAXBContextImpl buildContext() throws Exception {
    JAXBContextImpl result = this.contextFactory.buildContext();
    updateFields(result);
    return result;
  }

  /**
   * <p>Copy Object fields of the new instance to the proxy.
   * Static fields are skipped.</p>
   */
  private void updateFields(JAXBContextImpl newContext) throws Exception {
    // The field list is computed once and reused. getDeclaredFields leaves out superclass fields,
    // so only fields declared by JAXBContextImpl itself are copied.
    if (updatableFields == null) {
      Field[] contextFields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(contextFields.length);
      for (Field f : contextFields) {
        if (Modifier.isStatic(f.getModifiers())) continue;
        f.setAccessible(true);
        updatableFields.add(f);
      }
    }

    for (Field f : updatableFields) {
      f.set(proxy, f.get(newContext));
    }
  }

  /**
   * We keep track of JaxBeans (and this indirectly of JAXB classes as each JaxBean comes from a single class)
   * and when they are reloaded we will reload JaxbContext to reflect the new versions. This is done
   * only in invoke() calls.
   */
  private void flushClassReloads() throws Exception {
    // For example, with an interval of 1000 and a last check at 5000, a check runs only once the
    // current time exceeds 6000.
    if (lastReloadCheck + reloadCheckInterval < System.currentTimeMillis()) {
      log.trace("Buffer has expired, gonna check JAXB classes for changes");
      if (typeMapField == null) {
        typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
        typeMapField.setAccessible(true);
      }
      // The typeMap is read from the real context, not from the proxy.
      Map<Class, JaxBeanInfo> typeMap = (HashMap<Class, JaxBeanInfo>) this.typeMapField.get(context);
      for (JaxBeanInfo i : typeMap.values()) {
        Class jaxbType = i.jaxbType;
        ReloaderFactory.getInstance().checkAndReload(jaxbType);
      }

      // The timestamp is updated only after every bean class has been checked. If a check throws,
      // the next call tries again.
      lastReloadCheck = System.currentTimeMillis();
    }
  }

  public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
    if (log.isTraceEnabled()) {
      log.trace("Invoking method on proxy '" + MiscUtil.identityToString(this) + "'");
    }
    JAXBContextImpl ctx = findContext(method);
    // The methods that should run on the proxy
    if (method.getName().equals("createMarshaller")) return createMarshaller();

    boolean isCompiled = true;
    if (method.getName().equals("createUnmarshaller") && isCompiled) return createUnmarshaller();

    try {
      // The InvocationTargetException is unwrapped, so callers receive the exception the context
      // method actually threw.
      return method.invoke(ctx, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  public MarshallerImpl createMarshaller() {
    return new MarshallerImpl(this.proxy, null);
  }

  public UnmarshallerImpl createUnmarshaller() {
    return new UnmarshallerImpl(this.proxy, null);
  }

  /**
   * Marks the context dirty so that it is rebuilt before its next use.
   */
  public void onClassEvent(int eventType, Class klass) {
    if (log.isTraceEnabled()) {
      log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "'");
    }
    // Any event type for any class marks the handler dirty, even a class not in typeMap.
    reloadHappened = true;
  }

  public int priority() {
    return 0;
  }

}
