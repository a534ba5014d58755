package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapperProxy;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.JRSuspendStrategy;
import com.talnolio.jdi.util.RebelBreakpointManager;
import com.talnolio.jdi.util.RebelClassPrepareManager;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelMethodBreakpointManager;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands between the IDE's event requests and events and the underlying VM. The requests the IDE
 * makes and configures are told to the Rebel request managers, which make more requests for the
 * reloaded versions of a class; the events of those requests are handed to the IDE as events of
 * its own requests. When a Rebel class of a watched class is prepared, the managers renew their
 * requests.
 */
public class JREventManager {

  private static final Logger log = Logger.getLogger("eventmanager");

  /**
   * Class patterns of the Rebel runtime in the debugged JVM, which steps pass over.
   */
  private static final String[] REBEL_RUNTIME_PACKAGES = { "com.talnolio.javarebel.*", "org.zeroturnaround.javarebel.*" };

  private final JRVirtualMachine vm;
  private final RebelBreakpointManager breakpoints;
  private final RebelMethodBreakpointManager methodBreakpoints;
  private final RebelClassPrepareManager classPrepares;

  /**
   * The IDE's wrapper of each live request, so an event brings back the request object it made.
   */
  private final Map<EventRequest, EventRequest> requestWrappers = new HashMap<EventRequest, EventRequest>();

  /**
   * Class names whose Rebel classes are watched, and the requests that watch them.
   */
  private final Set<String> watchedClasses = Collections.synchronizedSet(new HashSet<String>());
  private final Set<EventRequest> watchRequests = Collections.synchronizedSet(new HashSet<EventRequest>());

  /**
   * Step requests with a count filter.
   */
  private final Set<EventRequest> countedSteps = Collections.synchronizedSet(new HashSet<EventRequest>());

  /**
   * Threads whose death event was handed out; their wrappers are dropped with the next events.
   */
  private final List<ThreadReference> deadThreads = new ArrayList<ThreadReference>();

  public JREventManager(JRVirtualMachine vm) {
    this.vm = vm;
    this.breakpoints = new RebelBreakpointManager(vm);
    this.methodBreakpoints = new RebelMethodBreakpointManager(vm);
    this.classPrepares = new RebelClassPrepareManager(vm);
  }

  /**
   * Returns the events of a set that the IDE gets: the events of the integration's and the watch
   * requests and of hidden Rebel threads are taken here, steps do not stop in Rebel code, and the
   * events of fake method entry breakpoints become method entry events. A set with no event left
   * is resumed.
   */
  public List<Event> handleEvents(JRSuspendStrategy suspendStrategy, List<Event> events) {
    dropDeadThreads();
    vm.getDebuggerIntegration().setEventThread(suspendStrategy.getEventThread());
    List<Event> result = new ArrayList<Event>(events.size());
    for (Event e : events) {
      if (vm.getDebuggerIntegration().handleEvent(e)) {
        if (!vm.getDebuggerIntegration().mustResumeTrapThread()) {
          suspendStrategy.keepSuspended();
        }
        continue;
      }
      if (e instanceof ClassPrepareEvent) {
        ReferenceType rt = ((ClassPrepareEvent) e).referenceType();
        if (RebelConventions.isRebelClassName(rt.name())) {
          rebelClassPrepared(rt);
        }
        if (watchRequests.contains(e.request())) {
          continue;
        }
      }
      else if (e instanceof BreakpointEvent) {
        e = methodBreakpoints.handleFakeBreakpointEvent((BreakpointEvent) e);
      }
      else if (e instanceof StepEvent && !countedSteps.contains(e.request()) && isRebelStepLocation(((StepEvent) e).location())) {
        // the step request stays on, so the step goes on to the next location; a counted one is
        // spent by this event, so its event is handed on
        continue;
      }
      else if (e instanceof ThreadStartEvent && vm.isRebelThread(((ThreadStartEvent) e).thread())) {
        continue;
      }
      else if (e instanceof ThreadDeathEvent) {
        synchronized (deadThreads) {
          deadThreads.add(((ThreadDeathEvent) e).thread());
        }
        if (vm.isRebelThread(((ThreadDeathEvent) e).thread())) {
          continue;
        }
      }
      result.add(e);
    }
    if (result.isEmpty()) {
      suspendStrategy.resumeTaken();
    }
    return result;
  }

  /**
   * A location in code that Rebel generated, which a step does not stop at while the
   * configuration prevents stepping into Rebel code.
   */
  private boolean isRebelStepLocation(Location loc) {
    Configuration conf = Configuration.getInstance();
    if (!conf.handleStepping() || !conf.preventSteppingToRebelCode()) {
      return false;
    }
    return StackFrameUtil.isRebelLine(loc.lineNumber())
        || RebelConventions.isAccessorClassName(loc.declaringType().name())
        || RebelConventions.isRebelMethodName(loc.method().name());
  }

  private void dropDeadThreads() {
    synchronized (deadThreads) {
      for (ThreadReference t : deadThreads) {
        vm.threadDied(t);
      }
      deadThreads.clear();
    }
  }

  private void rebelClassPrepared(ReferenceType verType) {
    String name = RebelConventions.originalClassName(verType.name());
    for (ReferenceType rt : vm.underlying().classesByName(name)) {
      if (log.isEnabled()) {
        log.log("rebel class prepared " + verType.name() + " for " + rt.name());
      }
      breakpoints.rebelClassPrepared(rt, verType);
      methodBreakpoints.rebelClassPrepared(rt, verType);
    }
    // the IDE's own caches of the classes are stale now
    Configuration.getInstance().removeCacedData();
  }

  /**
   * Asks to be told when the versioned or accessor classes of a class are prepared.
   */
  private void watch(String className) {
    if (className.startsWith("*") || className.endsWith("*") || !watchedClasses.add(className)) {
      return;
    }
    EventRequestManager erm = vm.underlying().eventRequestManager();
    for (String insert : new String[] { RebelConventions.VERSIONED_NAME_INSERT, RebelConventions.ACCESSOR_NAME_INSERT }) {
      ClassPrepareRequest req = erm.createClassPrepareRequest();
      req.addClassFilter(className + insert + "*");
      req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
      watchRequests.add(req);
      req.enable();
    }
  }

  /**
   * The IDE's request that an event of one of the managers' requests stands for; other requests
   * are their own.
   */
  public EventRequest originalRequest(EventRequest req) {
    if (req == null) {
      return null;
    }
    EventRequest original = breakpoints.originalBreakpointRequest(req);
    if (original == null && (req instanceof MethodEntryRequest || req instanceof MethodExitRequest)) {
      original = methodBreakpoints.findOriginalRequest(req);
    }
    if (original == null) {
      original = classPrepares.originalClassPrepareRequest(req);
    }
    return original != null ? original : req;
  }

  public EventRequest wrapRequest(EventRequest req) {
    synchronized (requestWrappers) {
      EventRequest result = requestWrappers.get(req);
      if (result == null) {
        result = (EventRequest) JRWrapperProxy.expose(vm, null, req);
        requestWrappers.put(req, result);
      }
      return result;
    }
  }

  private void forget(EventRequest req) {
    breakpoints.deleteEventRequest(req);
    methodBreakpoints.deleteEventRequest(req);
    classPrepares.deleteEventRequest(req);
    countedSteps.remove(req);
    synchronized (requestWrappers) {
      requestWrappers.remove(req);
    }
  }

  /**
   * A call of the IDE on the event request manager, arguments unwrapped.
   */
  public Object invokeOnRequestManager(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
    String name = method.getName();
    if ("deleteEventRequest".equals(name)) {
      forget((EventRequest) args[0]);
    }
    else if ("deleteEventRequests".equals(name)) {
      for (Object req : (List<?>) args[0]) {
        forget((EventRequest) req);
      }
    }
    else if ("deleteAllBreakpoints".equals(name)) {
      breakpoints.deleteAll();
      methodBreakpoints.allBreakpointsDeleted();
      synchronized (requestWrappers) {
        for (Iterator<EventRequest> it = requestWrappers.keySet().iterator(); it.hasNext();) {
          if (it.next() instanceof BreakpointRequest) {
            it.remove();
          }
        }
      }
    }

    Object result = method.invoke(vm.underlying().eventRequestManager(), args);
    if ("deleteAllBreakpoints".equals(name)) {
      vm.getDebuggerIntegration().restoreTrap();
    }

    if (name.startsWith("create")) {
      if (result instanceof BreakpointRequest) {
        BreakpointRequest req = (BreakpointRequest) result;
        breakpoints.createBreakpointRequest(req);
        ReferenceType rt = req.location().declaringType();
        if (vm.isReloadableType(rt)) {
          watch(RebelConventions.originalClassName(rt.name()));
        }
      }
      else if (result instanceof MethodEntryRequest) {
        methodBreakpoints.createMethodEntryRequest((MethodEntryRequest) result);
      }
      else if (result instanceof MethodExitRequest) {
        methodBreakpoints.createMethodExitRequest((MethodExitRequest) result);
      }
      else if (result instanceof ClassPrepareRequest) {
        classPrepares.createClassPrepareRequest((ClassPrepareRequest) result);
      }
      else if (result instanceof StepRequest && Configuration.getInstance().handleStepping()
          && Configuration.getInstance().preventSteppingToRebelCode()) {
        for (String runtimePackage : REBEL_RUNTIME_PACKAGES) {
          ((StepRequest) result).addClassExclusionFilter(runtimePackage);
        }
      }
    }
    else if ("breakpointRequests".equals(name) || "methodEntryRequests".equals(name)
        || "methodExitRequests".equals(name) || "classPrepareRequests".equals(name)) {
      // the requests of the managers are not the IDE's
      List<EventRequest> list = new ArrayList<EventRequest>();
      for (Object o : (List<?>) result) {
        EventRequest req = (EventRequest) o;
        if (originalRequest(req) == req && !watchRequests.contains(req) && !vm.getDebuggerIntegration().isOwnRequest(req)) {
          list.add(req);
        }
      }
      result = list;
    }
    return result;
  }

  /**
   * A call of the IDE on one of its requests, arguments unwrapped. What it sets is also told to
   * the managers, so that their requests for the request get it as well.
   */
  public Object invokeOnRequest(EventRequest req, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
    String name = method.getName();
    if ("enable".equals(name) || "disable".equals(name) || "setEnabled".equals(name)) {
      boolean val = "setEnabled".equals(name) ? ((Boolean) args[0]).booleanValue() : "enable".equals(name);
      boolean mayEnableOriginal = true;
      if (req instanceof BreakpointRequest) {
        breakpoints.setEnabled((BreakpointRequest) req, val);
      }
      else if (req instanceof MethodEntryRequest || req instanceof MethodExitRequest) {
        mayEnableOriginal = methodBreakpoints.setEnabled(req, val);
      }
      else if (req instanceof ClassPrepareRequest) {
        classPrepares.setEnabled((ClassPrepareRequest) req, val);
      }
      if (val && !mayEnableOriginal) {
        // the managers' requests report the events of this one
        return null;
      }
      return method.invoke(req, args);
    }

    Object result = method.invoke(req, args);
    Object arg = args == null || args.length == 0 ? null : args[0];
    boolean methodRequest = req instanceof MethodEntryRequest || req instanceof MethodExitRequest;
    if ("setSuspendPolicy".equals(name)) {
      int policy = ((Integer) arg).intValue();
      if (req instanceof BreakpointRequest) {
        breakpoints.setSuspendPolicy((BreakpointRequest) req, policy);
      }
      else if (req instanceof MethodEntryRequest) {
        methodBreakpoints.setSuspendPolicy((MethodEntryRequest) req, policy);
      }
      else if (req instanceof MethodExitRequest) {
        methodBreakpoints.setSuspendPolicy((MethodExitRequest) req, policy);
      }
      else if (req instanceof ClassPrepareRequest) {
        classPrepares.setSuspendPolicy((ClassPrepareRequest) req, policy);
      }
    }
    else if ("addInstanceFilter".equals(name)) {
      if (req instanceof BreakpointRequest) {
        breakpoints.addInstanceFilter((BreakpointRequest) req, (ObjectReference) arg);
      }
      else if (methodRequest) {
        methodBreakpoints.addInstanceFilter(req, (ObjectReference) arg);
      }
    }
    else if ("addThreadFilter".equals(name)) {
      if (req instanceof BreakpointRequest) {
        breakpoints.addThreadFilter((BreakpointRequest) req, (ThreadReference) arg);
      }
      else if (methodRequest) {
        methodBreakpoints.addThreadFilter(req, (ThreadReference) arg);
      }
    }
    else if ("addCountFilter".equals(name)) {
      int count = ((Integer) arg).intValue();
      if (req instanceof StepRequest) {
        countedSteps.add(req);
      }
      if (req instanceof BreakpointRequest) {
        breakpoints.addCountFilter((BreakpointRequest) req, count);
      }
      else if (methodRequest) {
        methodBreakpoints.addCountFilter(req, count);
      }
    }
    else if ("addClassFilter".equals(name)) {
      if (arg instanceof String) {
        if (methodRequest) {
          watch((String) arg);
          methodBreakpoints.addClassFilter(req, (String) arg);
        }
        else if (req instanceof ClassPrepareRequest) {
          classPrepares.addClassFilter((ClassPrepareRequest) req, (String) arg);
        }
      }
      else if (arg instanceof ReferenceType) {
        if (methodRequest) {
          watch(RebelConventions.originalClassName(((ReferenceType) arg).name()));
          methodBreakpoints.addClassFilter(req, (ReferenceType) arg);
        }
        else if (req instanceof ClassPrepareRequest) {
          classPrepares.addClassFilter((ClassPrepareRequest) req, (ReferenceType) arg);
        }
      }
    }
    else if ("addClassExclusionFilter".equals(name)) {
      if (methodRequest) {
        methodBreakpoints.addClassExclusionFilter(req, (String) arg);
      }
      else if (req instanceof ClassPrepareRequest) {
        classPrepares.addClassExclusionFilter((ClassPrepareRequest) req, (String) arg);
      }
    }
    else if ("addSourceNameFilter".equals(name) && req instanceof ClassPrepareRequest) {
      classPrepares.addSourceNameFilter((ClassPrepareRequest) req, (String) arg);
    }
    return result;
  }
}
