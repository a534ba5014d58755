/*
 * Hooks JRebel's debugger integration into JDeveloper's JDI debugger through reflection. activate
 * installs a JDeveloper-specific Configuration and replaces the JDI's static virtual machine
 * manager with a wrapped one. The configuration's cache-clearing callback reaches into the active
 * debugging process's VM object, empties its class collections and drops breakpoint requests
 * flagged as deleted. Failures on either path are logged and swallowed rather than passed to the
 * caller.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DebuggerSupport {

  private static final Log log = Log.getInstance(DebuggerSupport.class);

  public static void activate() {
    // The configuration stays installed even if the reflective wrapping below fails, since that
    // failure is only logged.
    Configuration.setInstance(new JDeveloperDebuggerConfiguration());
    try {
      Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
      Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
      // The result is discarded; the call only makes the JDI create its manager before the static
      // "vmm" field is read and replaced.
      bm.invoke(null);
      Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
      Method m = c.getDeclaredMethod("virtualMachineManager");
      Object vmm = m.invoke(null);
      Field f = c.getDeclaredField("vmm");
      f.setAccessible(true);
      // Overwriting the static field makes later lookups of the manager return the wrapper instead
      // of the original.
      f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Walks getInstance, then the active debugging process, then its VM, each through a reflective
   * no-arg call. A null debugger or process fails at getClass and is logged as an error; only a
   * null VM gets the warning below.
   */
  private static void __removeCachedData() {
    try {
      Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
      Object debugger = invoke(jdebuggerClass, "getInstance", null);
      Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
      Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);

      if (vm == null) {
        log.warn("JRebel __removeCachedData failed: vm is null");
        return;
      }
      // Fields are looked up by name, so if any is absent the NoSuchFieldException is logged and
      // every later step, including breakpoint cleanup, is skipped.
      Field f = vm.getClass().getDeclaredField("classesByReferenceType");
      f.setAccessible(true);
      Map m = (Map) f.get(vm);
      m.clear();

      Field f2 = vm.getClass().getDeclaredField("classes");
      f2.setAccessible(true);
      List l = (List) f2.get(vm);
      l.clear();

      Field f3 = vm.getClass().getDeclaredField("classesByName");
      f3.setAccessible(true);
      Map m2 = (Map) f3.get(vm);
      m2.clear();

      removeDeletedBreakpointRequests(vm);
    } catch (Exception e) {
      log.error(e);
    }
  }

  private static void removeDeletedBreakpointRequests(Object debugVm) throws Exception {
    Field breakpointsField = debugVm.getClass().getDeclaredField("breakpoints");
    breakpointsField.setAccessible(true);

    // Resolved from the first breakpoint and reused for the rest, so every breakpoint class must
    // share the field; with no breakpoints it is never looked up.
    Field requestsField = null;

    Class<?> eventReqImplClass = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
    Field deletedField = eventReqImplClass.getDeclaredField("deleted");
    deletedField.setAccessible(true);

    // for each breakpoint, drop the requests that are marked as deleted
    List<Object> bps = (List<Object>) breakpointsField.get(debugVm);
    for (Object bp : bps) {

      if (requestsField == null) {
        // the field may be declared on a superclass of the breakpoint
        requestsField = findRequestsField(bp, "requests");
        requestsField.setAccessible(true);
      }

      List<Object> requests = (List<Object>) requestsField.get(bp);
      Iterator<Object> it = requests.iterator(); // use explicit iterator to avoid ConcurrentModificationException
      while (it.hasNext()) {
        Object request = it.next();
        // The deleted flag lives on the underlying EventRequestImpl, so a wrapped request has to
        // be unwrapped before the field is read.
        request = JRWrapper.isWrapped(request) ? JRWrapper.unwrap(request) : request;

        Boolean deleted = (Boolean) deletedField.get(request);
        if (deleted) {
          it.remove();
        }
      }
    }
  }

  /**
   * getDeclaredField sees only fields declared on the exact class, so the search climbs
   * superclasses: if the field sits on the parent, the first lookup fails and the second succeeds.
   */
  private static Field findRequestsField(Object bp, String fieldName) {
    Class<?> clazz = bp.getClass();
    while (clazz != null) {
      try {
        return clazz.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        clazz = clazz.getSuperclass();
      }
    }
    throw new IllegalArgumentException("No field on class " + bp.getClass() + " " + fieldName);
  }

  /**
   * Finds only no-argument methods declared on c itself, not inherited ones; o is the receiver and
   * is null for a static method such as getInstance.
   */
  private static Object invoke(Class c, String name, Object o) throws Exception {
    Method m = c.getDeclaredMethod(name);
    m.setAccessible(true);
    return m.invoke(o);
  }

  /**
   * Settings the wrapper reads: it identifies as JDeveloper, pumps events, does not hide rebel
   * classes, and sends cache clearing to __removeCachedData.
   */
  private static class JDeveloperDebuggerConfiguration extends Configuration {

    @Override
    public String ideIdentification() {
      return "JDeveloper";
    }

    @Override
    public boolean pumpEvents() {
      return true;
    }

    @Override
    public boolean hideRebelClasses() {
      return false;
    }

    @Override
    public void removeCacedData() {
      __removeCachedData();
    }

    @Override
    public LoggerFactory getLoggerFactory() {
      JDLoggerFactory factory = JDLoggerFactory.get();
      // Falls back to the default factory when JDLoggerFactory.get returns null.
      return factory != null ? factory : super.getLoggerFactory();
    }

    @Override
    public File getUserHomeDir() {
      return JRebelCommon.getUserHomeDir();
    }

    @Override
    public boolean preventSteppingToRebelCode() {
      // Stepping into rebel code is blocked unless the property is set to true; it defaults to
      // false, so blocking is on by default.
      return !RebelConf.getBooleanOrDefault("rebel.ide.step_into_rebel_code", false);
    }
  }
}
