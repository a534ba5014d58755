/*
 * Mirrors debugger breakpoint requests onto extra requests created in the underlying VM.
 * createBreakpointRequest decides which requests are tracked and, outside Griffin, asks the event
 * manager to resubmit them. resubmit later re-enables the newest created request or creates new
 * ones at every location of the same line. Filter, enable and suspend calls are recorded per
 * tracked request and replayed onto every created request, and originalRequest maps each created
 * request back to the debugger's. Deleting a request removes its entries from both maps.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.InvalidRequestStateException;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelBreakpointManager {

  private static final Logger log = Logger.getLogger("breakpoint");

  /**
   * Holds what the debugger set on one tracked request. Each setter applies to every request
   * already created, and addRequest applies the stored values to a new one, so all created
   * requests stay alike.
   */
  static class RequestInfo {

    List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    List<Integer> countFilters = new ArrayList<Integer>(1);
    boolean enabled = false;
    /**
     * These defaults match a fresh JDI request, which starts disabled with SUSPEND_ALL.
     */
    int suspendPolicy = EventRequest.SUSPEND_ALL;
    List<BreakpointRequest> ourRequests = new ArrayList<BreakpointRequest>(1);

    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (BreakpointRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (BreakpointRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(int count) {
      countFilters.add(count);
      for (BreakpointRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    public void setEnabled(boolean val) {
      enabled = val;
      for (BreakpointRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (BreakpointRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Filters and the suspend policy are applied before enabling, because JDI rejects those calls
     * on an enabled request with InvalidRequestStateException. Enabling last also keeps a new
     * request from firing before it carries the debugger's filters.
     */
    public void addRequest(BreakpointRequest req) {
      ourRequests.add(req);
      for (ObjectReference val : instanceFilters) {
        req.addInstanceFilter(val);
      }
      for (ThreadReference val : threadFilters) {
        req.addThreadFilter(val);
      }
      for (int val : countFilters) {
        req.addCountFilter(val);
      }
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }
  }

  private final JRVirtualMachine vm;

  /**
   * Keyed by the debugger's own requests. Presence here makes a request tracked, and each
   * per-request method below ignores untracked ones.
   */
  private Map<BreakpointRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());
  /**
   * Reverse map from each request created in resubmit to the debugger's request it mirrors.
   */
  private Map<BreakpointRequest, BreakpointRequest> originalRequest = Collections.synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());

  public RebelBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Does nothing when handleBreakpoints is off. A request is tracked when its type is reloadable
   * and the VM is not Griffin, or on Griffin when the class name is not versioned; a versioned
   * class on Griffin is neither tracked nor resubmitted.
   */
  public void createBreakpointRequest(BreakpointRequest req) {

    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }

    Location loc = req.location();
    ReferenceType rt = loc.declaringType();

    boolean isRebelType = vm.isReloadableType(rt);

    if (log.isEnabled()) {
      log.log("create " + loc + " " + rt.name() + "#" + loc.method().name() + " " + isRebelType);
    }

    if (isRebelType || vm.isGriffin()) {
      if (!vm.isGriffin() || !RebelConventions.isVersionedClassName(rt.name())) {
        requestInfo.put(req, new RequestInfo());
      }

      if (vm.isGriffin() == false) {
        // the breakpoint request is resubmitted to the underlying VM when new method versions appear
        vm.eventManager().createBreakpointResubmitRequest(req);
      }
    }
  }

  /**
   * Returns early for untracked or disabled requests. Otherwise it toggles the newest created
   * request, or req itself when none exist yet, and stops if that works. If the toggle throws, it
   * creates one underlying request per location of the same source line, each configured through
   * addRequest. Earlier created requests stay in the list.
   */
  public void resubmit(BreakpointRequest req) {

    if (log.isEnabled()) {
      log.log("entering resubmit for " + req.location());
    }

    Location loc = req.location();
    ReferenceType rt = loc.declaringType();

    if (log.isEnabled()) {
      log.log("maybe resubmit " + loc + " " + rt.name() + "#" + loc.method().name() + " " + req.isEnabled());
    }

    RequestInfo ri = getRequestInfo(req);

    // the request is not tracked by this manager
    if (ri == null) {
      return;
    }

    // setEnabled(false) was called before
    if (req.isEnabled() == false) {
      return;
    }

    BreakpointRequest latestRequest = ri.ourRequests.isEmpty() ? req : ri.ourRequests.get(ri.ourRequests.size() - 1);

    // optimization, we try to enable the latest request directly
    try {
      latestRequest.disable();
      latestRequest.enable();
      if (log.isEnabled()) {
        log.log("skip resubmit " + loc + " " + rt.name() + "#" + loc.method().name() + " " + req.isEnabled());
      }
      return;
    } catch (InvalidRequestStateException e) {
    } catch (InternalException e) { // disposed
    }

    // create requests
    try {
      // One line can map to several locations across methods of the type; a type without line
      // information throws AbsentInformationException and nothing is created.
      List<Location> locations = loc.declaringType().locationsOfLine(loc.lineNumber());
      for (Location newLoc : locations) {
        BreakpointRequest newReq = vm.underlying().eventRequestManager().createBreakpointRequest(newLoc);
        ri.addRequest(newReq);
        originalRequest.put(newReq, req);
        if (log.isEnabled()) {
          log.log("resubmit " + loc + " " + loc.declaringType().name() + "#" + loc.method().name());
        }
      }
    } catch (AbsentInformationException ex) {
    }
  }

  /**
   * Returns null for any request this manager did not create.
   */
  public EventRequest originalBreakpointRequest(EventRequest req) {
    return originalRequest.get(req);
  }

  /**
   * Only the created requests are deleted, from the VM's event manager and from the underlying VM,
   * where InternalException is ignored, and then unmapped; the debugger's own request is only
   * untracked.
   */
  private void deleteBreakpointRequest(BreakpointRequest req) {
    RequestInfo ri = requestInfo.remove(req);
    if (ri == null) {
      return;
    }

    if (log.isEnabled()) {
      Location loc = req.location();
      ReferenceType rt = loc.declaringType();
      log.log("delete request " + loc + " " + rt.name() + "#" + loc.method().name());
    }

    for (BreakpointRequest r : ri.ourRequests) {
      vm.eventManager().deleteBreakpointRequest(r);
      try {
        vm.underlying().eventRequestManager().deleteEventRequest(r);
      } catch (InternalException e) {
      }
      originalRequest.remove(r);
    }
  }

  /**
   * Clears the bookkeeping only; no request in either VM is deleted here.
   */
  public void deleteAll() {
    requestInfo.clear();
    originalRequest.clear();
  }
  
  public void deleteEventRequest(EventRequest er) {
    if (er instanceof BreakpointRequest) {
      deleteBreakpointRequest((BreakpointRequest) er);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null) {
      return;
    }

    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  public void addInstanceFilter(BreakpointRequest req, ObjectReference or) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addInstanceFilter(or);
    }
  }

  public void addThreadFilter(BreakpointRequest req, ThreadReference tr) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addThreadFilter(tr);
    }
  }

  public void addCountFilter(BreakpointRequest req, int count) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addCountFilter(count);
    }
  }

  public void disable(BreakpointRequest req) {
    setEnabled(req, false);
  }

  public void enable(BreakpointRequest req) {
    setEnabled(req, true);
  }

  public void setEnabled(BreakpointRequest req, boolean val) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setEnabled(val);
    }
  }

  public void setSuspendPolicy(BreakpointRequest req, int policy) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  private RequestInfo getRequestInfo(BreakpointRequest req) {
    return requestInfo.get(req);
  }

}
