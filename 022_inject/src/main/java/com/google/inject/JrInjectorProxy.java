/*
 * Stands behind a proxied Injector so callers keep one object while the real injector is rebuilt
 * after module classes change. The constructor copies the modules, listens for reloads of their
 * reloadable class hierarchies, and binds Injector to a provider that returns the proxy. Class
 * events only set a dirty flag. The next proxied call runs reloadIfNeeded, which reloads servlet
 * modules and builds a new injector from the same stage and modules before forwarding the call.
 * getProvider calls get providers that resolve against whichever injector is current when get
 * runs.
 */
package com.google.inject;

import com.google.inject.servlet.JrServletModuleReloader;
import com.google.inject.servlet.ServletModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class JrInjectorProxy implements MethodHandler, ClassEventListener {

  private final List<Module> modules;
  private final Set<Class<?>> monitoredClasses;
  private final Stage stage;
  private final Object proxyObject;
  private volatile Injector injector;
  /**
   * Set by class events and cleared by reloadIfNeeded; volatile so a thread making a proxied call
   * sees the change.
   */
  private volatile boolean dirty = false;
  private ReRunThrottler throttler = new ReRunThrottler();

  public JrInjectorProxy(Injector injector, Object proxyObject, Stage stage, Iterable<Module> modules) {
    this.injector = injector;
    this.proxyObject = proxyObject;
    // Modules are copied into a list so the same set can be iterated again on every rebuild.
    this.modules = new ArrayList<Module>();

    List<Class<?>> moduleClasses = new ArrayList<Class<?>>();

    for (Module module : modules) {
      this.modules.add(module);
      moduleClasses.add(module.getClass());
    }
    this.stage = stage;

    Reloader fac = ReloaderFactory.getInstance();

    monitoredClasses = ReloaderUtil.getReloadableClassHierarchies(moduleClasses);

    fac.addClassReloadListener(
        monitoredClasses.toArray(new Class<?>[monitoredClasses.size()]),
        this);


    // Makes Injector injections from the first injector yield the proxy too.
    replaceInjectorProvider();
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    // Event type and class are ignored: any change to a monitored class forces a full rebuild.
    dirty = true;
  }

  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
    reloadIfNeeded();
    try {
      // Only a single-argument getProvider taking a Key or a Class is intercepted; every other
      // call is forwarded to the current injector.
      if ("getProvider".equals(thisMethod.getName()) && thisMethod.getParameterTypes().length == 1
          && (Key.class.isAssignableFrom(thisMethod.getParameterTypes()[0])
          || Class.class.isAssignableFrom(thisMethod.getParameterTypes()[0]))) {
        // The provider keeps the argument rather than a provider from this injector, so it stays
        // valid after rebuilds.
        return new JrReloadingProvider(args);
      }
      return thisMethod.invoke(injector, args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      // Unwraps so callers see the same exception a direct call on the injector would throw.
      if (cause != null) { // revert to real exception instead of invocation target exception
        LoggerFactory.getLogger("Guice").info("Revert to " + cause + " from: " + e, e);
        throw cause;
      }
      throw e;
    }
  }

  private void reloadIfNeeded() throws Exception {
    // While throttled no check happens and the existing injector is used.
    if (throttler.shouldThrottle()) return;
    ReloaderUtil.checkAndReload(monitoredClasses);
    if (dirty) {
      try {
        // Probing for the servlet class lets its absence skip servlet module reloading through
        // ClassNotFoundException.
        Class.forName("com.google.inject.servlet.ServletModule");
        for (Module module : modules) {
          if (module instanceof ServletModule) {
            JrServletModuleReloader.reload((ServletModule) module);
          }
        }
      } catch (ClassNotFoundException e) {
        // Guice servlet extension not present.
      }
      try {
        Method createMethod = Guice.class.getDeclaredMethod("jrCreateInjector", Stage.class, Iterable.class);
        injector = (Injector) createMethod.invoke(null, stage, modules);
        dirty = false;
        replaceInjectorProvider();
      } catch (Exception e) {
        LoggerFactory.getLogger("Guice").error("CreateInjector failed with from: " + e, e);
        // Dirty is cleared on failure too, so the old injector stays in use and no retry happens
        // until another class event.
        dirty = false;
      }
    }
  }

  private void replaceInjectorProvider() {
    Binding<Injector> binding = injector.getBinding(Key.get(Injector.class));
    // Only bindings implementing JrBindingImpl can be redirected; any other binding is left as is.
    if (binding instanceof JrBindingImpl) {
      ((JrBindingImpl) binding).jrSetProvider(new ProxyInjectorProvider());
    }
  }

  public int priority() {
    return -1000000;
  }

  private class ProxyInjectorProvider implements Provider<Object> {
    public Object get() {
      return proxyObject;
    }
  }

  private class JrReloadingProvider implements Provider<Object> {

    private final Object[] args;

    public JrReloadingProvider(Object[] args) {
      this.args = args;
    }

    public Object get() {
      // Ensure the classes are reloaded.
      try {
        reloadIfNeeded();
      } catch (Exception e) {
        // Reload errors are logged and the lookup proceeds against the current injector.
        LoggerFactory.getLogger("Guice").errorEcho("Reloading failed with: ", e);
      }

      Provider<Object> provider = null;
      // args[0] is whichever of Key or Class the intercepted getProvider call received.
      if (args[0] instanceof Class) {
        provider = injector.getProvider((Class)args[0]);
      } else {
        provider = injector.getProvider((Key)args[0]);
      }


      return provider.get();
    }
  }
}
