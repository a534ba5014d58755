package com.talnolio.jdi;

import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.log.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Talks to the debugger integration of the Rebel runtime in the debugged JVM
 * (com.talnolio.javarebel.DebuggerIntegrationImpl), running its methods in the thread that the
 * last event suspended.
 */
public class JRDebuggerIntegration {

  private static final Logger log = Logger.getLogger("integration");

  static final String INTEGRATION_CLASS = "com.talnolio.javarebel.DebuggerIntegrationImpl";

  private final JRVirtualMachine vm;
  private volatile ThreadReference eventThread;

  JRDebuggerIntegration(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * The thread in which the runtime's methods are run: set while an event keeps it suspended,
   * null after it was resumed.
   */
  public void setEventThread(ThreadReference thread) {
    eventThread = thread == null ? null : JRWrapper.unwrap(thread);
  }

  /**
   * The runtime has no mapping of the inner classes that the debugger could ask for, so no type is
   * mapped and callers keep their class name.
   */
  public ReferenceType mapInnerClassType(ReferenceType rt) {
    return null;
  }

  public ReferenceType getOriginType(ReferenceType rt) {
    return vm.proxyType(rt);
  }

  /**
   * Has the runtime check the classes for changes and reload them. Does nothing when no suspended
   * event thread is at hand or the runtime is not loaded.
   */
  public void checkAndReload(List<ReferenceType> types) {
    ThreadReference thread = eventThread;
    if (thread == null || !thread.isSuspended()) {
      log.log("no suspended event thread, classes are not reloaded");
      return;
    }
    List<ReferenceType> integration = vm.underlying().classesByName(INTEGRATION_CLASS);
    if (integration.isEmpty() || !(integration.get(0) instanceof ClassType)) {
      return;
    }
    ClassType ct = (ClassType) integration.get(0);
    Method m = ct.concreteMethodByName("checkAndReload", "(Ljava/lang/Class;)V");
    if (m == null) {
      return;
    }
    vm.threadStateChanged();
    vm.setReloading(true);
    vm.setFakeRunningStatus(true);
    try {
      for (ReferenceType rt : types) {
        List<Value> args = Collections.<Value>singletonList(JRWrapper.unwrap(rt).classObject());
        ct.invokeMethod(thread, m, args, ClassType.INVOKE_SINGLE_THREADED);
      }
    }
    catch (Exception e) {
      log.error(e);
    }
    finally {
      vm.setFakeRunningStatus(false);
      vm.setReloading(false);
    }
  }
}
