package com.talnolio.jdi;

import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.Mirror;
import com.sun.jdi.ModuleReference;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidValue;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.event.JREventManager;
import com.talnolio.jdi.event.JREventQueue;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wrapper for {@link VirtualMachine}. Besides handing calls on to the underlying machine it knows
 * what the debugged JVM's Rebel runtime does to classes and stacks, keeps one wrapper per thread
 * and owns the event manager that maps the requests and events of the reloaded classes.
 */
public class JRVirtualMachine extends JRMirror implements VirtualMachine {

  private static final Logger log = Logger.getLogger("vm");

  /**
   * SDK entry class of the Rebel runtime; loaded in the debugged JVM when Rebel runs there.
   */
  static final String REBEL_RUNTIME_CLASS = "org.zeroturnaround.javarebel.ReloaderFactory";

  /**
   * Its static griffinCoreUsed flag tells whether the Griffin core runs in the debugged JVM.
   */
  static final String GRIFFIN_FLAG_CLASS = "com.talnolio.javarebel.GriffinStatsReport";
  static final String GRIFFIN_FLAG_FIELD = "griffinCoreUsed";

  static final String REBEL_THREAD_PREFIX = "rebel-";

  private final List<JRThreadStateListener> threadStateListeners = new CopyOnWriteArrayList<JRThreadStateListener>();
  private final Map<ThreadReference, ThreadReference> threads = new HashMap<ThreadReference, ThreadReference>();
  private final Map<Mirror, WeakReference<Object>> mirrors = new WeakHashMap<Mirror, WeakReference<Object>>();
  private final JREventManager eventManager;
  private final JRDebuggerIntegration debuggerIntegration;
  private volatile Object exposed;
  private volatile EventQueue eventQueue;
  private volatile EventRequestManager eventRequestManager;
  private volatile boolean rebelPresent;
  private volatile Boolean griffin;
  private volatile boolean reloading;
  private volatile boolean fakeRunning;

  public JRVirtualMachine(VirtualMachine underlying) {
    super(null, underlying);
    this.eventManager = new JREventManager(this);
    this.debuggerIntegration = new JRDebuggerIntegration(this);
  }

  /**
   * Wraps a machine that a connector made and attaches to the Rebel runtime in it. When wrapping
   * fails the integration stays off for it and the unwrapped machine is returned.
   */
  static Object attach(VirtualMachine underlying) {
    JRVirtualMachine vm;
    try {
      vm = new JRVirtualMachine(underlying);
    }
    catch (Throwable t) {
      log.error(t);
      StaticNotifier.notify(StaticNotifier.Event.CANT_ATTACH, underlying, t);
      return underlying;
    }
    try {
      vm.debuggerIntegration.start();
    }
    catch (RuntimeException e) {
      log.error(e);
      StaticNotifier.notify(StaticNotifier.Event.CANT_ATTACH, vm, e);
    }
    return vm.exposed();
  }

  @Override
  public VirtualMachine underlying() {
    return (VirtualMachine) super.underlying();
  }

  /**
   * This machine as the IDE sees it: itself, or a proxy that also has the interfaces of the IDE's
   * own JDI implementation.
   */
  public VirtualMachine exposed() {
    if (exposed == null) {
      exposed = JRWrapperProxy.expose(this, this, underlying());
    }
    return (VirtualMachine) exposed;
  }

  public JREventManager eventManager() {
    return eventManager;
  }

  public JRDebuggerIntegration getDebuggerIntegration() {
    return debuggerIntegration;
  }

  public void registerThreadStateListener(JRThreadStateListener listener) {
    threadStateListeners.add(listener);
  }

  /**
   * Tells the listeners that threads may have run, so their cached state is stale.
   */
  public void threadStateChanged() {
    for (JRThreadStateListener l : threadStateListeners) {
      l.threadStateMayHaveChanged();
    }
  }

  /**
   * One wrapper per thread, so that its cached frames and its identity last.
   */
  public ThreadReference thread(ThreadReference underlying) {
    synchronized (threads) {
      ThreadReference result = threads.get(underlying);
      if (result == null) {
        result = (ThreadReference) JRWrapperProxy.expose(this, new JRThreadReference(this, underlying), underlying);
        threads.put(underlying, result);
      }
      return result;
    }
  }

  public void threadDied(ThreadReference thread) {
    ThreadReference wrapper;
    synchronized (threads) {
      wrapper = threads.remove(JRWrapper.unwrap(thread));
    }
    if (wrapper != null) {
      threadStateListeners.remove(JRWrapperProxy.up(wrapper));
    }
  }

  /**
   * @param proxyFrame the unwrapped frame that popping this frame pops to, or null
   */
  public StackFrame stackFrame(StackFrame frame, int index, StackFrame proxyFrame) {
    StackFrame underlying = JRWrapper.unwrap(frame);
    return (StackFrame) JRWrapperProxy.expose(this, new JRStackFrame(this, underlying, index, proxyFrame), underlying);
  }

  /**
   * The wrapper of any other mirror; the same underlying mirror keeps its wrapper while that is in
   * use.
   */
  Object mirror(Mirror underlying) {
    synchronized (mirrors) {
      WeakReference<Object> ref = mirrors.get(underlying);
      Object result = ref == null ? null : ref.get();
      if (result == null) {
        if (underlying instanceof ObjectReference) {
          result = JRWrapperProxy.expose(this, new JRObjectReference(this, (ObjectReference) underlying), underlying);
        }
        else {
          result = JRWrapperProxy.expose(this, null, underlying);
        }
        mirrors.put(underlying, new WeakReference<Object>(result));
      }
      return result;
    }
  }

  public boolean isRebelPresent() {
    if (!rebelPresent) {
      rebelPresent = !underlying().classesByName(REBEL_RUNTIME_CLASS).isEmpty();
    }
    return rebelPresent;
  }

  /**
   * Read from the debugged JVM once its flag class is initialized; false until then.
   */
  public boolean isGriffin() {
    Boolean result = griffin;
    if (result != null) {
      return result.booleanValue();
    }
    try {
      for (ReferenceType rt : underlying().classesByName(GRIFFIN_FLAG_CLASS)) {
        Field f = rt.isInitialized() ? rt.fieldByName(GRIFFIN_FLAG_FIELD) : null;
        Value v = f == null ? null : rt.getValue(f);
        if (v instanceof BooleanValue) {
          griffin = Boolean.valueOf(((BooleanValue) v).value());
          return griffin.booleanValue();
        }
      }
    }
    catch (RuntimeException e) {
      log.error(e);
    }
    return false;
  }

  /**
   * A class that Rebel manages: one of its generated classes, or one that Rebel gave its own
   * methods.
   */
  public boolean isReloadableType(ReferenceType rt) {
    if (rt == null) {
      return false;
    }
    rt = JRWrapper.unwrap(rt);
    if (RebelConventions.isRebelClassName(rt.name())) {
      return true;
    }
    for (Method m : rt.methods()) {
      if (RebelConventions.isRebelMethodName(m.name())) {
        return true;
      }
    }
    return false;
  }

  /**
   * An original (not generated) reloadable class that the JVM can redefine in place, which drops
   * the breakpoints in its methods.
   */
  public boolean isRedefineableType(ReferenceType rt) {
    return rt != null && underlying().canRedefineClasses()
        && !RebelConventions.isRebelClassName(JRWrapper.unwrap(rt).name()) && isReloadableType(rt);
  }

  /**
   * The original class of one of Rebel's generated classes (same name without the Rebel insert,
   * same loader); other classes are their own proxy type.
   */
  public ReferenceType proxyType(ReferenceType rt) {
    rt = JRWrapper.unwrap(rt);
    String name = rt.name();
    if (!RebelConventions.isRebelClassName(name)) {
      return rt;
    }
    ObjectReference loader = rt.classLoader();
    for (ReferenceType t : underlying().classesByName(RebelConventions.originalClassName(name))) {
      ObjectReference l = t.classLoader();
      if (l == null ? loader == null : l.equals(loader)) {
        return t;
      }
    }
    return rt;
  }

  /**
   * True while the debugger integration has the debugged JVM reload classes.
   */
  public boolean isReloading() {
    return reloading;
  }

  void setReloading(boolean reloading) {
    this.reloading = reloading;
  }

  /**
   * True while the debugger integration runs code in the debugged JVM: the threads then report
   * that they are not suspended, as the IDE did not resume them.
   */
  public boolean fakeRunningStatus() {
    return fakeRunning;
  }

  void setFakeRunningStatus(boolean fakeRunning) {
    this.fakeRunning = fakeRunning;
  }

  @Override
  public List<ModuleReference> allModules() {
    return JRWrapper.wrap(this, underlying().allModules());
  }

  @Override
  public List<ReferenceType> classesByName(String className) {
    return JRWrapper.wrap(this, underlying().classesByName(className));
  }

  /**
   * Without the classes that Rebel generates, unless the configuration shows them.
   */
  @Override
  public List<ReferenceType> allClasses() {
    List<ReferenceType> classes = underlying().allClasses();
    if (Configuration.getInstance().hideRebelClasses()) {
      List<ReferenceType> shown = new ArrayList<ReferenceType>(classes.size());
      for (ReferenceType rt : classes) {
        if (!RebelConventions.isRebelClassName(rt.name())) {
          shown.add(rt);
        }
      }
      classes = shown;
    }
    return JRWrapper.wrap(this, classes);
  }

  @Override
  public void redefineClasses(Map<? extends ReferenceType, byte[]> classToBytes) {
    threadStateChanged();
    underlying().redefineClasses(JRWrapper.unwrap(classToBytes));
  }

  /**
   * Without Rebel's own threads, unless the configuration shows them.
   */
  @Override
  public List<ThreadReference> allThreads() {
    List<ThreadReference> threads = new ArrayList<ThreadReference>();
    for (ThreadReference t : underlying().allThreads()) {
      if (!isRebelThread(t)) {
        threads.add(t);
      }
    }
    return JRWrapper.wrap(this, threads);
  }

  /**
   * A thread of the Rebel runtime (they are all named "rebel-..."), when the configuration hides
   * them.
   */
  public boolean isRebelThread(ThreadReference thread) {
    if (!Configuration.getInstance().hideRebelThreads() || !isRebelPresent()) {
      return false;
    }
    try {
      return JRWrapper.unwrap(thread).name().startsWith(REBEL_THREAD_PREFIX);
    }
    catch (ObjectCollectedException e) {
      return false;
    }
  }

  @Override
  public void suspend() {
    threadStateChanged();
    underlying().suspend();
  }

  @Override
  public void resume() {
    threadStateChanged();
    underlying().resume();
  }

  @Override
  public List<ThreadGroupReference> topLevelThreadGroups() {
    return JRWrapper.wrap(this, underlying().topLevelThreadGroups());
  }

  @Override
  public EventQueue eventQueue() {
    if (eventQueue == null) {
      eventQueue = new JREventQueue(this, underlying().eventQueue());
    }
    return eventQueue;
  }

  @Override
  public EventRequestManager eventRequestManager() {
    if (eventRequestManager == null) {
      eventRequestManager = (EventRequestManager) JRWrapperProxy.expose(this, null, underlying().eventRequestManager());
    }
    return eventRequestManager;
  }

  @Override
  public BooleanValue mirrorOf(boolean value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public ByteValue mirrorOf(byte value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public CharValue mirrorOf(char value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public ShortValue mirrorOf(short value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public IntegerValue mirrorOf(int value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public LongValue mirrorOf(long value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public FloatValue mirrorOf(float value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public DoubleValue mirrorOf(double value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public StringReference mirrorOf(String value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  @Override
  public VoidValue mirrorOfVoid() {
    return JRWrapper.wrap(this, underlying().mirrorOfVoid());
  }

  @Override
  public Process process() {
    return underlying().process();
  }

  @Override
  public void dispose() {
    underlying().dispose();
  }

  @Override
  public void exit(int exitCode) {
    underlying().exit(exitCode);
  }

  @Override
  public boolean canWatchFieldModification() {
    return underlying().canWatchFieldModification();
  }

  @Override
  public boolean canWatchFieldAccess() {
    return underlying().canWatchFieldAccess();
  }

  @Override
  public boolean canGetBytecodes() {
    return underlying().canGetBytecodes();
  }

  @Override
  public boolean canGetSyntheticAttribute() {
    return underlying().canGetSyntheticAttribute();
  }

  @Override
  public boolean canGetOwnedMonitorInfo() {
    return underlying().canGetOwnedMonitorInfo();
  }

  @Override
  public boolean canGetCurrentContendedMonitor() {
    return underlying().canGetCurrentContendedMonitor();
  }

  @Override
  public boolean canGetMonitorInfo() {
    return underlying().canGetMonitorInfo();
  }

  @Override
  public boolean canUseInstanceFilters() {
    return underlying().canUseInstanceFilters();
  }

  @Override
  public boolean canRedefineClasses() {
    return underlying().canRedefineClasses();
  }

  @Override
  public boolean canAddMethod() {
    return underlying().canAddMethod();
  }

  @Override
  public boolean canUnrestrictedlyRedefineClasses() {
    return underlying().canUnrestrictedlyRedefineClasses();
  }

  @Override
  public boolean canPopFrames() {
    return underlying().canPopFrames();
  }

  @Override
  public boolean canGetSourceDebugExtension() {
    return underlying().canGetSourceDebugExtension();
  }

  @Override
  public boolean canRequestVMDeathEvent() {
    return underlying().canRequestVMDeathEvent();
  }

  @Override
  public boolean canGetMethodReturnValues() {
    return underlying().canGetMethodReturnValues();
  }

  @Override
  public boolean canGetInstanceInfo() {
    return underlying().canGetInstanceInfo();
  }

  @Override
  public boolean canUseSourceNameFilters() {
    return underlying().canUseSourceNameFilters();
  }

  @Override
  public boolean canForceEarlyReturn() {
    return underlying().canForceEarlyReturn();
  }

  @Override
  public boolean canBeModified() {
    return underlying().canBeModified();
  }

  @Override
  public boolean canRequestMonitorEvents() {
    return underlying().canRequestMonitorEvents();
  }

  @Override
  public boolean canGetMonitorFrameInfo() {
    return underlying().canGetMonitorFrameInfo();
  }

  @Override
  public boolean canGetClassFileVersion() {
    return underlying().canGetClassFileVersion();
  }

  @Override
  public boolean canGetConstantPool() {
    return underlying().canGetConstantPool();
  }

  @Override
  public boolean canGetModuleInfo() {
    return underlying().canGetModuleInfo();
  }

  @Override
  public void setDefaultStratum(String stratum) {
    underlying().setDefaultStratum(stratum);
  }

  @Override
  public String getDefaultStratum() {
    return underlying().getDefaultStratum();
  }

  @Override
  public long[] instanceCounts(List<? extends ReferenceType> refTypes) {
    return underlying().instanceCounts(JRWrapper.unwrap(refTypes));
  }

  @Override
  public String description() {
    return underlying().description();
  }

  @Override
  public String version() {
    return underlying().version();
  }

  @Override
  public String name() {
    return underlying().name();
  }

  @Override
  public void setDebugTraceMode(int traceFlags) {
    underlying().setDebugTraceMode(traceFlags);
  }
}
