/*
 * Method handler for a JAXBContextImpl proxy that forwards each call to a real context and
 * replaces that context after classes change. The constructor builds the first context and
 * registers the handler, through a weak reference, as a class reload listener; onClassEvent only
 * sets a dirty flag. On each proxied call, findContext first asks the reloader, at most once per
 * check interval, to check the classes in the context's typeMap, which may fire onClassEvent. It
 * then rebuilds the context if the flag is set. Every build copies the new context's instance
 * fields into the proxy object itself.
 */
package org.zeroturnaround.jrebel.jaxb.java6.proxy;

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
import java.util.HashMap;
import java.util.List;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class JaxbContextProxyHandler implements MethodHandler, ClassEventListener {

  private static final Logger log = LoggerFactory.getLogger("JAXB");

  private JaxbContextFactory contextFactory;
  private JAXBContextImpl proxy;
  private JAXBContextImpl context;
  private List<Field> updatableFields;
  private Field typeMapField;
  /**
   * Set by onClassEvent without locking and cleared inside the synchronized findContext; volatile
   * makes the write visible to the thread that reads it.
   */
  private volatile boolean reloadHappened;
  private volatile long lastReloadCheck = System.currentTimeMillis();

  /**
   * Read once when the class loads; flushClassReloads adds it to a System.currentTimeMillis value,
   * so it is used as milliseconds.
   */
  private static final int reloadCheckInterval = ConfigurationFactory.getInstance().getCheckInterval();

  public JaxbContextProxyHandler(JaxbContextFactory factory, JAXBContextImpl proxy) throws Exception {
    this.contextFactory = factory;
    this.proxy = proxy;
    this.context = buildContext();
    // Because a WeakReference is passed, the registration alone does not keep this handler, or its
    // contexts, reachable.
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));
    
    if (log.isTraceEnabled())
      log.trace("Create context '" + MiscUtil.identityToString(this) + "'");
  }

  /**
   * Finds the context that the proxy delegates to.
   * If a class reload happened it builds and returns a new one,
   * otherwise returns the previous one.
   */
  private synchronized JAXBContextImpl findContext(Method method) throws Exception {
    flushClassReloads();
    // The flag is cleared before rebuilding, so an event that arrives during buildContext leaves
    // it set and triggers another rebuild on the next call.
    if (reloadHappened) {
      log.info("Rebuilding context '" + MiscUtil.identityToString(this) + "'");
      reloadHappened = false;
      context = buildContext();
    }

    return this.context;
  }

  private JAXBContextImpl buildContext() throws Exception {
    JAXBContextImpl result = contextFactory.buildContext();
    updateFields(result);
    return result;
  }

  /**
   * Copies the non-static fields of the new context into the proxy.
   */
  private void updateFields(JAXBContextImpl newContext) throws Exception {
    // The list of non-static fields is computed once and reused for every later rebuild.
    if (this.updatableFields == null) {
      Field[] fields = JAXBContextImpl.class.getDeclaredFields();
      updatableFields = new ArrayList<Field>(fields.length);
      for (Field field : fields) {
        if (!Modifier.isStatic(field.getModifiers())) {
          field.setAccessible(true);
          updatableFields.add(field);
        }
      }
    }

    for (Field field : updatableFields) {
      // Writing into this.proxy makes the proxy instance carry the new context's state.
      // createMarshaller and createUnmarshaller rely on this, because they pass the proxy rather
      // than the context.
      field.set(this.proxy, field.get(newContext));
    }
  }

  /**
   * Once per check interval, asks JRebel to check the types known
   * to the context (its typeMap) for changes.
   */
  private void flushClassReloads() throws Exception {
    // Example: with an interval of 3000 and a last check at 10000, a call at 12000 skips the
    // check, while a call at 13001 checks and resets the time.
    if (lastReloadCheck + reloadCheckInterval < System.currentTimeMillis()) {
      log.trace("Buffer has expired, gonna check JAXB classes for changes");
      if (typeMapField == null) {
        typeMapField = JAXBContextImpl.class.getDeclaredField("typeMap");
        typeMapField.setAccessible(true);
      }
      
      // typeMap is read from the current context, not from the proxy. checkAndReload on each bean
      // type is what may fire onClassEvent, which leads to a rebuild in findContext.
      HashMap<Class, JaxBeanInfo> typeMap = (HashMap<Class, JaxBeanInfo>) typeMapField.get(this.context);
      for(JaxBeanInfo info: typeMap.values()) {
        Class _class = (Class) info.jaxbType;
        ReloaderFactory.getInstance().checkAndReload(_class);
      }

      lastReloadCheck = System.currentTimeMillis();
    }
  }

  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
    if (log.isTraceEnabled())
      log.trace("Invoking method on proxy '" + MiscUtil.identityToString(this) + "'");
    
    // findContext runs before every call, including the marshaller factories, so a pending rebuild
    // happens even when ctx itself goes unused.
    JAXBContextImpl ctx = findContext(thisMethod);
    boolean createMarshaller = true;
    if (thisMethod.getName().equals("createMarshaller") && createMarshaller) {
      return createMarshaller();
    } else if (thisMethod.getName().equals("createUnmarshaller") && createMarshaller) {
      return createUnmarshaller();
    } else {
      try {
        // Reflection wraps exceptions thrown by the context; unwrapping rethrows the original, so
        // callers see the same exception they would get without the proxy.
        return thisMethod.invoke(ctx, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
  }

  public MarshallerImpl createMarshaller() {
    return new MarshallerImpl(this.proxy, null);
  }

  public UnmarshallerImpl createUnmarshaller() {
    return new UnmarshallerImpl(this.proxy, null);
  }

  /**
   * Any class event, whatever its type or class, marks the context dirty; the rebuild waits until
   * the next proxied call.
   */
  public void onClassEvent(int eventType, Class klass) {
    if (log.isTraceEnabled()) {
      log.trace("Marked context dirty '" + MiscUtil.identityToString(this) + "'");
    }
    
    this.reloadHappened = true;
  }

  public int priority() {
    return 0;
  }
}
