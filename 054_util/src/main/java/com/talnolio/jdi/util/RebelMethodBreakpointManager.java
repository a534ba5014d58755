/*
 * Stands between a debugger's method entry and exit requests and the underlying virtual machine,
 * so that those requests still fire for classes that are reloaded as new versions. Each original
 * request gets an info object that records its filters, suspend policy and enabled state, and
 * replays them onto one or more shadow requests created on the underlying request manager. Class
 * filters on reloadable types are rewritten to a "$$M$*" pattern, and the request is recorded
 * under the class name. When rebelClassPrepared later reports a reloaded type, the originals for
 * that name are disabled and, in fake entry-event mode, breakpoints at the first real line of each
 * method stand in for entry events. Events from shadow requests map back through
 * findOriginalRequest, and fake breakpoint hits become FakeMethodEntryEvent objects through
 * handleFakeBreakpointEvent.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.event.FakeMethodEntryEvent;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class RebelMethodBreakpointManager {
  private static final Logger log = Logger.getLogger("methodbreakpoint");

  private final JRVirtualMachine vm;

  /**
   * Keyed by the caller's original entry request; the info holds its recorded filters and owns the
   * shadow requests and fake breakpoints made for it. The entry is removed in
   * deleteMethodEntryRequest.
   */
  private final Map<MethodEntryRequest, MethodEntryRequestInfo> mapEntryRequestToRequestInfo = Collections.synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequestInfo>());

  /**
   * Reverse map from each shadow entry request to the original it serves, read by
   * findOriginalRequest.
   */
  private final Map<MethodEntryRequest, MethodEntryRequest> mapEntryRequestToOriginalRequest = Collections.synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequest>());

  private final Map<MethodExitRequest, MethodExitRequestInfo> mapExitRequestToRequestInfo = Collections.synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequestInfo>());

  private final Map<MethodExitRequest, MethodExitRequest> mapExitRequestToOriginalRequest = Collections.synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequest>());

  /**
   * Class name to the original requests filtered on that class, read by rebelClassPrepared.
   * Deleting a request does not remove it here; deleted requests are pruned when their class is
   * next prepared.
   */
  private final Map<String, List<EventRequest>> classNameToRequest = Collections.synchronizedMap(new HashMap<String, List<EventRequest>>());

  /**
   * Types reported to rebelClassPrepared that passed its checks, so class filters added afterwards
   * can see that the type was already reloaded.
   */
  private final Set<ReferenceType> reloadedTypes = Collections.synchronizedSet(new HashSet<ReferenceType>());

  /**
   * Maps each fake breakpoint to the original entry request whose events it imitates.
   */
  private final Map<BreakpointRequest, MethodEntryRequest> mapFakeRequestToEntryRequest = Collections.synchronizedMap(new HashMap<BreakpointRequest, MethodEntryRequest>());

  public RebelMethodBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Shadow entry and exit requests map back to their original; an entry or exit request that is
   * not a shadow gives null. Any other request type is returned as it is.
   */
  public EventRequest findOriginalRequest(EventRequest r) {
    if (r == null) {
      return null;
    }
    else if (r instanceof MethodEntryRequest) {
      return mapEntryRequestToOriginalRequest.get(r);
    }
    else if (r instanceof MethodExitRequest) {
      return mapExitRequestToOriginalRequest.get(r);
    }
    else {
      return r;
    }
  }

  /**
   * With breakpoint handling off, nothing is recorded, so every later call on this request finds
   * no info and does nothing. The shadow request starts with no filters, SUSPEND_ALL and disabled,
   * since addRequest replays the still-empty info.
   */
  public void createMethodExitRequest(MethodExitRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }

    MethodExitRequestInfo ri = new MethodExitRequestInfo();
    mapExitRequestToRequestInfo.put(req, ri);

    MethodExitRequest newReq = vm.underlying().eventRequestManager().createMethodExitRequest();
    ri.addRequest(newReq);

    mapExitRequestToOriginalRequest.put(newReq, req);
  }

  public void createMethodEntryRequest(MethodEntryRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }

    MethodEntryRequestInfo ri = new MethodEntryRequestInfo();
    mapEntryRequestToRequestInfo.put(req, ri);

    MethodEntryRequest newReq = vm.underlying().eventRequestManager().createMethodEntryRequest();
    ri.addRequest(newReq);

    mapEntryRequestToOriginalRequest.put(newReq, req);
  }

  /**
   * Deletes every shadow request and fake breakpoint owned by the info on the underlying manager
   * and drops their reverse mappings. A request with no info, such as one never created here or
   * already deleted, is ignored.
   */
  private void deleteMethodEntryRequest(MethodEntryRequest req) {
    MethodEntryRequestInfo ri = mapEntryRequestToRequestInfo.remove(req);
    if (ri == null) return;

    for (MethodEntryRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      mapEntryRequestToOriginalRequest.remove(r);
    }

    for (BreakpointRequest br : ri.fakeBreakpointRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(br);
      mapFakeRequestToEntryRequest.remove(br);
    }
  }

  private void deleteMethodExitRequest(MethodExitRequest req) {
    MethodExitRequestInfo ri = mapExitRequestToRequestInfo.remove(req);
    if (ri == null) return;

    for (MethodExitRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      mapExitRequestToOriginalRequest.remove(r);
    }
  }

  public void deleteEventRequest(EventRequest er) {
    if (er instanceof MethodEntryRequest) {
      deleteMethodEntryRequest((MethodEntryRequest) er);
    }
    else if (er instanceof MethodExitRequest) {
      deleteMethodExitRequest((MethodExitRequest) er);
    }
  }

  /**
   * A null list is ignored; request types other than method entry and exit are skipped by
   * deleteEventRequest.
   */
  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null) return;
    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  /**
   * Keeps the filters and settings of one original request so that any shadow request added later
   * through addRequest gets the same state.
   */
  static abstract class MethodRequestInfo {
    final List<String> classExclusionFilters = new ArrayList<String>(1);
    final List<String> classFilters = new ArrayList<String>(1);
    final List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    final List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    final List<Integer> countFilters = new ArrayList<Integer>(1);
    final List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
    final List<String> sourceNamePatternFilters = new ArrayList<String>(1);

    /**
     * The state the caller asked for, recorded even while mayEnable is false so that later shadow
     * requests and fake breakpoints start in it.
     */
    volatile boolean enabled = false;

    // Our requests are only enabled once a className+"$$M$*" filter has been added.
    volatile boolean mayEnable = false;

    // Cleared when the original request must not be enabled.
    volatile boolean mayEnableOriginal = true;

    /**
     * Copied onto each shadow request and fake breakpoint when it is created.
     */
    volatile int suspendPolicy = EventRequest.SUSPEND_ALL;

    /**
     * Setting the flag does not enable shadow requests by itself; the recorded state reaches them
     * on the next setEnabled call.
     */
    public void mayEnable() {
      mayEnable = true;
    }

    public void dontEnableOriginal() {
      mayEnableOriginal = false;
    }

    public boolean mayEnableOriginal() {
      return mayEnableOriginal;
    }
  }

  /**
   * Besides shadow requests, the info owns fake breakpoints for reloadable types. They are deleted
   * and the list cleared when the request is disabled or deleted.
   */
  static class MethodEntryRequestInfo extends MethodRequestInfo {
    final List<MethodEntryRequest> ourRequests = new ArrayList<MethodEntryRequest>(1);
    /**
     * Reloadable types whose methods get fake breakpoints; filled only in fake entry-event mode by
     * addClassFilter(EventRequest, ReferenceType).
     */
    final List<ReferenceType> originalClassTypeFilters = new ArrayList<ReferenceType>(1);
    final List<BreakpointRequest> fakeBreakpointRequests = new ArrayList<BreakpointRequest>(1);

    public void addClassExclusionFilter(String classPattern) {
      classExclusionFilters.add(classPattern);
      for (MethodEntryRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }

    public void addClassFilter(String classPattern) {
      classFilters.add(classPattern);
      for (MethodEntryRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }

    /**
     * Type filters added here are for classes that are not reloadable, so no fake breakpoints are
     * made for them.
     */
    public void addClassFilter(ReferenceType rt) {
      classTypeFilters.add(rt);
      for (MethodEntryRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
    }

    public void addOriginalClassFilter(ReferenceType rt) {
      originalClassTypeFilters.add(rt);
    }

    /**
     * True once any reloadable type filter was recorded; setEnabled manages fake breakpoints only
     * in that case.
     */
    public boolean hasReloadableClassTypeFilter() {
      return !originalClassTypeFilters.isEmpty();
    }

    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (MethodEntryRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (MethodEntryRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(int count) {
      countFilters.add(Integer.valueOf(count));
      for (MethodEntryRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    /**
     * When mayEnable is false only the recorded state changes, so shadow requests stay as they are
     * until a "$$M$*" filter has been added.
     */
    public void setEnabled(boolean val) {
      enabled = val;
      if (!mayEnable) {
        return;
      }

      for (MethodEntryRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (MethodEntryRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Replays every recorded filter onto the new request before setting suspend policy and enabled
     * state. JDI does not allow filters to be added to an enabled request, so enabling must come
     * last.
     */
    public void addRequest(EventRequest evtRequest) {
      MethodEntryRequest req = (MethodEntryRequest) evtRequest;
      ourRequests.add(req);
      for (String s : classExclusionFilters) {
        req.addClassExclusionFilter(s);
      }
      for (String s : classFilters) {
        req.addClassFilter(s);
      }
      for (ReferenceType rt : classTypeFilters) {
        req.addClassFilter(rt);
      }
      for (Integer rt : countFilters) {
        req.addCountFilter(rt);
      }
      for (ObjectReference rt : instanceFilters) {
        req.addInstanceFilter(rt);
      }
      for (ThreadReference rt : threadFilters) {
        req.addThreadFilter(rt);
      }
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }

    public void addFakeBreakpointRequest(BreakpointRequest br) {
      fakeBreakpointRequests.add(br);
    }
  }

  /**
   * Same bookkeeping as for entry requests, without reloadable type tracking or fake breakpoints.
   */
  static class MethodExitRequestInfo extends MethodRequestInfo {
    final List<MethodExitRequest> ourRequests = new ArrayList<MethodExitRequest>(1);


    public void addClassExclusionFilter(String classPattern) {
      classExclusionFilters.add(classPattern);
      for (MethodExitRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }

    public void addClassFilter(String classPattern) {
      classFilters.add(classPattern);
      for (MethodExitRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }

    public void addClassFilter(ReferenceType rt) {
      classTypeFilters.add(rt);
      for (MethodExitRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
    }

    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (MethodExitRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (MethodExitRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(int count) {
      countFilters.add(Integer.valueOf(count));
      for (MethodExitRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    /**
     * As for entry requests, the recorded state reaches shadow requests only after mayEnable has
     * been set.
     */
    public void setEnabled(boolean val) {
      enabled = val;
      if (!mayEnable) {
        return;
      }

      for (MethodExitRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (MethodExitRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Filters are replayed before the request is enabled, since JDI does not accept filters on an
     * enabled request.
     */
    public void addRequest(EventRequest evtRequest) {
      MethodExitRequest req = (MethodExitRequest) evtRequest;
      ourRequests.add(req);
      for (String s : classExclusionFilters) {
        req.addClassExclusionFilter(s);
      }
      for (String s : classFilters) {
        req.addClassFilter(s);
      }
      for (ReferenceType rt : classTypeFilters) {
        req.addClassFilter(rt);
      }
      for (Integer rt : countFilters) {
        req.addCountFilter(rt);
      }
      for (ObjectReference rt : instanceFilters) {
        req.addInstanceFilter(rt);
      }
      for (ThreadReference rt : threadFilters) {
        req.addThreadFilter(rt);
      }
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }
  }

  public void allBreakpointsDeleted() {
  }

  /**
   * The key is the original class name derived from the type's name, so it matches the name
   * rebelClassPrepared looks up.
   */
  private void addRequestForType(EventRequest req, ReferenceType rt) {
    addRequestForClassName(req, RebelConventions.originalClassName(rt.name()));
  }

  private void addRequestForClassName(EventRequest req, String className) {
    List<EventRequest> requests;
    // Locking the map makes the get-or-create step atomic, so two threads cannot each put their
    // own list for the same name.
    synchronized (classNameToRequest) {
      requests = classNameToRequest.get(className);
      if (requests == null) {
        requests = Collections.synchronizedList(new ArrayList<EventRequest>());
        classNameToRequest.put(className, requests);
      }
    }
    // The list is a synchronized list, so adding outside the map lock is allowed;
    // rebelClassPrepared locks the same list while iterating.
    requests.add(req);
  }

  /**
   * Nothing is done when breakpoint handling is off, in Griffin mode, or when the type can be
   * redefined in place; only types reaching this point are recorded as reloaded.
   */
  public void rebelClassPrepared(ReferenceType rt, ReferenceType verType) {
    if (!Configuration.getInstance().handleBreakpoints() ||
        vm.isGriffin() ||
        vm.isRedefineableType(rt)) {
      return;
    }

    reloadedTypes.add(rt);

    // Only originals that got a class filter for this exact name are affected.
    List<EventRequest> requests = classNameToRequest.get(rt.name());
    if (requests == null) {
      return;
    }
    // Iterating a synchronized list needs its lock held by hand, which also blocks
    // addRequestForClassName from adding during the loop.
    synchronized (requests) {
      for (Iterator<EventRequest> i = requests.iterator(); i.hasNext(); ) {
        EventRequest er = i.next();
        // Requests that were already deleted are dropped from the list
        if ((er instanceof MethodEntryRequest) && (getRequestInfo((MethodEntryRequest) er) == null) ||
            (er instanceof MethodExitRequest) && (getRequestInfo((MethodExitRequest) er) == null)) {
          i.remove();
        }

        // The original request is switched off so that events for this class come only from the
        // shadow "$$M$*" requests or from fake breakpoints.
        if (er.isEnabled()) {
          er.disable();
          log.log("disable() request " + hashCode() + ": " + er.toString());
        }

        // Fake breakpoints are made only for entry requests that still have info, and only when
        // the prepared version type has a versioned class name.
        if (Configuration.getInstance().fakeMethodEntryEvents()) {
          if (er instanceof MethodEntryRequest && RebelConventions.isVersionedClassName(verType.name())) {
            MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) er);
            if (ri != null) {
              createFakeBreakpointRequests(er, ri, verType);
            }
          }
        }
      }
    }
  }

  /**
   * This and the filter methods below forward to the request's info, which applies the filter to
   * every shadow request; requests without info are ignored.
   */
  public void addInstanceFilter(EventRequest req, ObjectReference or) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addInstanceFilter(or);
      }
    }
    else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addInstanceFilter(or);
      }
    }
  }

  public void addThreadFilter(EventRequest req, ThreadReference tr) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addThreadFilter(tr);
      }
    }
    else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addThreadFilter(tr);
      }
    }
  }

  public void addCountFilter(EventRequest req, int count) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addCountFilter(count);
      }
    }
    else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addCountFilter(count);
      }
    }
  }

  public void disable(EventRequest req) {
    setEnabled(req, false);
  }

  /**
   * Returns false when the caller must not enable its own original request; see setEnabled.
   */
  public boolean enable(EventRequest req) {
    return setEnabled(req, true);
  }

  /**
   * A hit on a fake breakpoint turns into a FakeMethodEntryEvent for the original entry request;
   * any other breakpoint event is returned unchanged.
   */
  public Event handleFakeBreakpointEvent(BreakpointEvent e) {
    MethodEntryRequest mr = mapFakeRequestToEntryRequest.get(e.request());
    if (mr != null) {
      return new FakeMethodEntryEvent(vm, mr, e);
    }
    else {
      return e;
    }
  }

  /**
   * Returns the method's own location unless it is on a Rebel line, and otherwise the first line
   * location that is not. Gives null when the method has no location, which JDI reports for
   * abstract and native methods, when no line information exists, or when every line is a Rebel
   * line.
   */
  private static Location findFirstRealLocation(Method m) {
    Location loc = m.location();
    if (loc == null || !StackFrameUtil.isRebelLine(loc.lineNumber())) {
      return loc;
    }

    loc = null;
    try {
      for (Location l : m.allLineLocations()) {
        if (StackFrameUtil.isRebelLine(l.lineNumber())) {
          continue;
        }

        loc = l;
        break;
      }
    }
    catch (AbsentInformationException ex) {
      // No line information, so no location
    }

    return loc;
  }

  /**
   * Makes fake breakpoints for every reloadable type recorded on the request.
   */
  private void createFakeBreakpointRequests(EventRequest req, MethodEntryRequestInfo ri) {
    for (ReferenceType rt : ri.originalClassTypeFilters) {
      createFakeBreakpointRequests(req, ri, rt);
    }
  }

  /**
   * One breakpoint per method of the type, skipping methods with Rebel names and methods without a
   * real first line. Each breakpoint carries only the instance and thread filters and the suspend
   * policy of the request.
   */
  private void createFakeBreakpointRequests(EventRequest req, MethodEntryRequestInfo ri, ReferenceType rt) {
    for (Method m : rt.methods()) {
      if (RebelConventions.isRebelMethodName(m.name())) {
        continue;
      }

      Location loc = findFirstRealLocation(m);
      if (loc == null) {
        continue;
      }

      BreakpointRequest br = vm.underlying().eventRequestManager().createBreakpointRequest(loc);
      for (ObjectReference or : ri.instanceFilters) {
        br.addInstanceFilter(or);
      }
      for (ThreadReference tr : ri.threadFilters) {
        br.addThreadFilter(tr);
      }

      br.setSuspendPolicy(ri.suspendPolicy);
      // The mapping is stored before enabling, so a hit that arrives right after enabling is
      // already recognised by handleFakeBreakpointEvent.
      mapFakeRequestToEntryRequest.put(br, (MethodEntryRequest) req);
      br.setEnabled(ri.enabled);
      ri.addFakeBreakpointRequest(br);
    }
  }

  /**
   * Updates the info and returns whether the caller may go on to enable or disable its original
   * request. It returns true for requests without info and for other request types.
   */
  public boolean setEnabled(EventRequest req, boolean val) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        boolean wasEnabled = ri.enabled;
        // The info is updated first so that fake breakpoints created below start with the new
        // enabled value.
        ri.setEnabled(val);

        if (Configuration.getInstance().fakeMethodEntryEvents()) {
          if (ri.hasReloadableClassTypeFilter()) {
            if (val) {
              // Only a change from disabled to enabled creates fake breakpoints; enabling an
              // already enabled request leaves them alone.
              if (!wasEnabled) {
                for (BreakpointRequest br : ri.fakeBreakpointRequests) {
                  br.enable();
                }
                createFakeBreakpointRequests(req, ri);
              }
            }
            else {
              // Disabling deletes all fake breakpoints on the underlying manager and forgets them,
              // so the next enable builds them again from the recorded type filters.
              vm.underlying().eventRequestManager().deleteEventRequests(ri.fakeBreakpointRequests);
              for (BreakpointRequest br : ri.fakeBreakpointRequests) {
                mapFakeRequestToEntryRequest.remove(br);
              }
              ri.fakeBreakpointRequests.clear();
            }
          }
        }

        if (!ri.mayEnableOriginal()) {
          return false;
        }
      }
    }
    else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.setEnabled(val);
        if (!ri.mayEnableOriginal()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Fake breakpoints that already exist keep the suspend policy they were created with.
   */
  public void setSuspendPolicy(MethodEntryRequest req, int policy) {
    MethodEntryRequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  public void setSuspendPolicy(MethodExitRequest req, int policy) {
    MethodExitRequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  private MethodEntryRequestInfo getRequestInfo(MethodEntryRequest req) {
    return mapEntryRequestToRequestInfo.get(req);
  }

  private MethodExitRequestInfo getRequestInfo(MethodExitRequest req) {
    return mapExitRequestToRequestInfo.get(req);
  }

  public void addClassExclusionFilter(EventRequest req, String classPattern) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addClassExclusionFilter(classPattern);
      }
    }
    else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addClassExclusionFilter(classPattern);
      }
    }
  }

  /**
   * For a reloadable type the filter is not applied to shadow requests as a type. Instead the
   * request is registered under the class name and handled either by fake breakpoints or by a
   * "$$M$*" pattern on the proxy type's name.
   */
  public void addClassFilter(EventRequest req, ReferenceType rt) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ReferenceType proxyType = vm.proxyType(rt);
        if (vm.isReloadableType(proxyType)) {
          addRequestForType(req, rt);

          if (Configuration.getInstance().fakeMethodEntryEvents()) {
            // In fake entry-event mode the original is kept disabled and entry events come only
            // from the fake breakpoints.
            ri.addOriginalClassFilter(rt);
            ri.dontEnableOriginal();
          }
          else {
            ri.addClassFilter(proxyType.name() + "$$M$" + "*");
            ri.mayEnable();
            // If this type was already reloaded and is its own proxy type, the original would only
            // see the stale class, so it is kept disabled.
            if (!vm.isGriffin() &&
                !vm.isRedefineableType(proxyType) &&
                rt.equals(proxyType) &&
                reloadedTypes.contains(proxyType)) {
              ri.dontEnableOriginal();
            }
          }

          return;
        }
        else {
          // A non-reloadable type becomes a plain type filter on shadow requests; mayEnable is not
          // set here.
          ri.addClassFilter(rt);
        }
      }
    }
    else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ReferenceType proxyType = vm.proxyType(rt);
        if (vm.isReloadableType(proxyType)) {
          // Fake entry-event mode has no exit counterpart, so only the original is kept disabled
          // and no shadow filter, registration or mayEnable is set.
          if (Configuration.getInstance().fakeMethodEntryEvents()) {
            // This case is not supported
            ri.dontEnableOriginal();
          }
          else {

            ri.addClassFilter(proxyType.name() + "$$M$" + "*");

            ri.mayEnable();
            addRequestForType(req, rt);
            if (!vm.isGriffin() &&
                !vm.isRedefineableType(proxyType) &&
                rt.equals(proxyType) &&
                reloadedTypes.contains(proxyType)
                ) {
              ri.dontEnableOriginal();
            }
          }

          return;
        }
        else {
          ri.addClassFilter(rt);
        }
      }
    }
  }

  /**
   * A pattern that starts or ends with "*" is passed to shadow requests unchanged and is not
   * registered. An exact name such as "com.a.Foo" becomes "com.a.Foo$$M$*", allows enabling, and
   * is registered under "com.a.Foo". A null pattern throws NullPointerException at startsWith.
   */
  public void addClassFilter(EventRequest req, String classPattern) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        String modifiedClassPattern;
        if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
          modifiedClassPattern = classPattern;
        }
        else {
          modifiedClassPattern = classPattern + "$$M$" + "*";

          ri.mayEnable();
          addRequestForClassName(req, classPattern);
        }

        ri.addClassFilter(modifiedClassPattern);
      }
    }
    else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        String modifiedClassPattern;
        // Same rewriting as for entry requests: wildcard patterns pass through unchanged, and
        // exact names get the "$$M$*" suffix and are registered under the name.
        if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
          modifiedClassPattern = classPattern;
        }
        else {
          modifiedClassPattern = classPattern + "$$M$" + "*";
          ri.mayEnable();
          addRequestForClassName(req, classPattern);
        }

        ri.addClassFilter(modifiedClassPattern);
      }
    }
  }

}
