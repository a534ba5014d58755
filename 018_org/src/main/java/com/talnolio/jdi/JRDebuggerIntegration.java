package com.talnolio.jdi;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the debugger integration of the Rebel runtime in the debugged JVM. The runtime's
 * "rebel-debugger-thread" calls DebuggerIntegrationFactory.trap() every 50 ms, whose body marks a
 * debugger as detached. A breakpoint on trap() lets this class attach once (attach() hands back the
 * runtime's class for debuggers) and then return from every trap() call before its body runs,
 * so the runtime sees the debugger as attached until the breakpoint goes with the connection.
 * The runtime's methods run in the thread that the last event suspended.
 */
public class JRDebuggerIntegration {

  private static final Logger log = Logger.getLogger("integration");

  static final String FACTORY_CLASS = "com.talnolio.javarebel.DebuggerIntegrationFactory";
  static final int PROTOCOL_MAJOR = 1;
  static final int PROTOCOL_MINOR = 0;

  private final JRVirtualMachine vm;
  private volatile ThreadReference eventThread;
  private volatile ClassPrepareRequest factoryPrepareRequest;
  private volatile BreakpointRequest trapRequest;
  private volatile ReferenceType factory;
  private volatile boolean attached;
  private volatile boolean turnedOff;

  /**
   * The runtime's class for debuggers, which attach() returned.
   */
  private volatile ClassType integrationClass;

  JRDebuggerIntegration(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Sets the trap, or waits for the factory class to be prepared first.
   */
  void start() {
    if (!Configuration.getInstance().canCallRebelRuntime()) {
      return;
    }
    List<ReferenceType> types = vm.underlying().classesByName(FACTORY_CLASS);
    if (!types.isEmpty()) {
      setTrap(types.get(0));
      return;
    }
    ClassPrepareRequest req = vm.underlying().eventRequestManager().createClassPrepareRequest();
    req.addClassFilter(FACTORY_CLASS);
    req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    factoryPrepareRequest = req;
    req.enable();
  }

  private void setTrap(ReferenceType factoryType) {
    factory = factoryType;
    List<Method> traps = factoryType.methodsByName("trap", "()V");
    if (traps.isEmpty() || turnedOff) {
      return;
    }
    BreakpointRequest req = vm.underlying().eventRequestManager().createBreakpointRequest(traps.get(0).location());
    req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
    trapRequest = req;
    req.enable();
  }

  /**
   * Sets the trap again after the IDE deleted all breakpoints.
   */
  public void restoreTrap() {
    if (factory != null && trapRequest != null) {
      setTrap(factory);
    }
  }

  public boolean isOwnRequest(EventRequest req) {
    return req != null && (req == trapRequest || req == factoryPrepareRequest);
  }

  /**
   * Takes the events of this class's own requests, which the IDE does not get.
   *
   * @return whether the event was taken
   */
  public boolean handleEvent(Event e) {
    EventRequest req = e.request();
    if (req == null) {
      return false;
    }
    if (req == factoryPrepareRequest) {
      factoryPrepareRequest = null;
      vm.underlying().eventRequestManager().deleteEventRequest(req);
      setTrap(((ClassPrepareEvent) e).referenceType());
      return true;
    }
    if (req == trapRequest) {
      trapped(((BreakpointEvent) e).thread());
      return true;
    }
    return false;
  }

  /**
   * Whether the trap thread is resumed after each trap; else it stays suspended until something
   * else resumes it.
   */
  public boolean mustResumeTrapThread() {
    return Configuration.getInstance().mustResumeDebuggerThread();
  }

  private void trapped(ThreadReference thread) {
    if (!attached) {
      attach(thread);
    }
    if (turnedOff) {
      return;
    }
    try {
      thread.forceEarlyReturn(vm.underlying().mirrorOfVoid());
    }
    catch (Exception e) {
      log.error(e);
    }
  }

  private void attach(ThreadReference thread) {
    ClassType factoryType = (ClassType) factory;
    Method attach = factoryType.concreteMethodByName("attach", "(IIJ)Ljava/lang/Object;");
    try {
      List<Value> args = Arrays.<Value>asList(vm.underlying().mirrorOf(PROTOCOL_MAJOR), vm.underlying().mirrorOf(PROTOCOL_MINOR),
          vm.underlying().mirrorOf(Configuration.getInstance().ideIdentificationAsCode()));
      Value result = factoryType.invokeMethod(thread, attach, args, ClassType.INVOKE_SINGLE_THREADED);
      if (result instanceof ClassObjectReference && ((ClassObjectReference) result).reflectedType() instanceof ClassType) {
        integrationClass = (ClassType) ((ClassObjectReference) result).reflectedType();
      }
      attached = true;
      StaticNotifier.notify(StaticNotifier.Event.ATTACHED, vm);
    }
    catch (Exception e) {
      // the integration is turned off for this session
      log.error(e);
      turnedOff = true;
      vm.underlying().eventRequestManager().deleteEventRequest(trapRequest);
      trapRequest = null;
      StaticNotifier.notify(StaticNotifier.Event.CANT_ATTACH, vm, e);
    }
  }

  /**
   * The thread in which the runtime's methods are run: set while an event keeps it suspended,
   * null after it was resumed.
   */
  public void setEventThread(ThreadReference thread) {
    eventThread = thread == null ? null : JRWrapper.unwrap(thread);
  }

  /**
   * The class that the runtime now uses for the inner class rt, or null when the runtime cannot be
   * asked.
   */
  public ReferenceType mapInnerClassType(ReferenceType rt) {
    Value v = invoke("mapInnerClass", "(Ljava/lang/Class;)Ljava/lang/Class;", JRWrapper.unwrap(rt));
    return v instanceof ClassObjectReference ? ((ClassObjectReference) v).reflectedType() : null;
  }

  public ReferenceType getOriginType(ReferenceType rt) {
    return vm.proxyType(rt);
  }

  /**
   * Has the runtime check the classes for changes and reload them.
   */
  public void checkAndReload(List<ReferenceType> types) {
    if (!Configuration.getInstance().handleReloading()) {
      return;
    }
    vm.setReloading(true);
    try {
      for (ReferenceType rt : types) {
        invoke("checkAndReload", "(Ljava/lang/Class;)V", JRWrapper.unwrap(rt));
      }
    }
    finally {
      vm.setReloading(false);
    }
  }

  /**
   * Runs a static method of the runtime's class for debuggers that takes a class, in the suspended
   * event thread. Returns null when that cannot be done or fails.
   */
  private Value invoke(String name, String signature, ReferenceType arg) {
    ClassType ct = integrationClass;
    ThreadReference thread = eventThread;
    if (ct == null || !ct.isPrepared() || thread == null || !thread.isSuspended()) {
      log.log("runtime not attached or no suspended event thread, " + name + " not run");
      return null;
    }
    Method m = ct.concreteMethodByName(name, signature);
    if (m == null) {
      return null;
    }
    vm.threadStateChanged();
    vm.setFakeRunningStatus(true);
    try {
      return ct.invokeMethod(thread, m, Collections.<Value>singletonList(arg.classObject()), ClassType.INVOKE_SINGLE_THREADED);
    }
    catch (Exception e) {
      log.error(e);
      return null;
    }
    finally {
      vm.setFakeRunningStatus(false);
    }
  }
}
