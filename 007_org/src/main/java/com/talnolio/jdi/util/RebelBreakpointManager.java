/*
 * Tracks debugger breakpoint requests on types the wrapped virtual machine can reload, and mirrors
 * each onto new JDI breakpoint requests when another version of the type appears.
 * createBreakpointRequest registers a request under its declaring type with a RequestInfo holding
 * its filters, enabled flag and suspend policy. The filter and enable methods update that record
 * and push the change to any mirrors already made. The resubmit methods delete old mirrors and
 * create new ones at the same source line, replaying the recorded settings.
 * originalBreakpointRequest maps a mirror back to its source request, and the delete methods drop
 * both.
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
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class keeps the original request and replaces it with versions for all the reloaded classes. If any filters
 * would be set for the request, then we must keep these.
 */
public class RebelBreakpointManager {
  private static final Logger log = Logger.getLogger("breakpoint");
  private final JRVirtualMachine vm;

  /**
   * Keys are the caller's requests; having an entry is what makes every other public method act on
   * a request.
   */
  private Map<BreakpointRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());
  /**
   * Maps each mirror back to the request it was made for; entries are added on recreate and
   * removed in deleteBreakpointRequest or deleteAll.
   */
  private Map<BreakpointRequest, BreakpointRequest> originalRequest = Collections.synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());
  /**
   * Groups tracked requests by declaring type so a reloaded type can find its breakpoints; the
   * lists inside are plain ArrayLists.
   */
  private Map<ReferenceType, Collection<BreakpointRequest>> requestsByType = Collections.synchronizedMap(new HashMap<ReferenceType, Collection<BreakpointRequest>>());

  public RebelBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  public void createBreakpointRequest(BreakpointRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) return;
    Location loc = req.location();
    ReferenceType rt = loc.declaringType();
    boolean isRebelType = vm.isReloadableType(rt);
    if (log.isEnabled()) log.log("create " + loc + " " + rt.name() + "#" + loc.method().name() + " " + isRebelType);
    // Since && binds tighter than ||, a request is tracked either when its type is reloadable and
    // isGriffin is false, or when isGriffin is true and the type name is not versioned. The
    // request itself is only recorded here, not changed.
    if (isRebelType && !vm.isGriffin() || !RebelConventions.isVersionedClassName(rt.name()) && vm.isGriffin()) {
      requestInfo.put(req, new RequestInfo());
      // The get-then-put must be one step, or two threads could each make a list for the same type
      // and one list would be lost.
      synchronized(requestsByType) {
        Collection<BreakpointRequest> requests = requestsByType.get(rt);
        if (requests == null) {
          requests = new ArrayList<BreakpointRequest>(1);
          requestsByType.put(rt, requests);
        }
        requests.add(req);
      }
    }
  }

  /**
   * Resubmits only when every guard passes: breakpoint handling is on, isGriffin and isReloading
   * are false, verType has an accessor name and rt is redefineable.
   */
  public void rebelClassPrepared(ReferenceType rt, ReferenceType verType) {
    if (!Configuration.getInstance().handleBreakpoints()) return;
    if (vm.isGriffin()) return;
    if (vm.isReloading()) return;
    if (!RebelConventions.isAccessorClassName(verType.name())) return;
    if (!vm.isRedefineableType(rt)) return;
    // well, we know that a class is loaded that has hot code. resubmit breakpoints.
    resubmitBreakpoints(rt);    
  }

  /**
   * Uses two passes: the first deletes each original request and all its mirrors, and the second
   * makes mirrors only for requests whose recorded state is enabled. A disabled request keeps its
   * RequestInfo but has an empty mirror list, so enabling it later changes no VM request until the
   * next resubmit.
   */
  public void resubmitBreakpoints(ReferenceType rt) {
    Collection<BreakpointRequest> requests = requestsByType.get(rt);
    if (requests == null) return;

    // first delete everything
    for (BreakpointRequest req: requests) {
      delete(req);
      RequestInfo ri = getRequestInfo(req);
      if (ri != null) {
        for (BreakpointRequest br: ri.ourRequests) {
          delete(br);
        }
        ri.ourRequests.clear();
      }
    }
    
    // then create
    for (BreakpointRequest req: requests) {
      RequestInfo ri = getRequestInfo(req);
      if (ri != null && ri.enabled) {
        recreateBreakpoint(req, ri);
      }
    }
  }
  
  /**
   * Looks up loaded classes by the original name derived from verType and puts mirrors in verType
   * itself. Unlike resubmitBreakpoints, this also recreates disabled requests, which carry their
   * disabled state onto the mirrors.
   */
  public void resubmitBreakpointsForAndroid(ReferenceType verType) {
    String originalName = RebelConventions.originalClassName(verType.name());
    List<ReferenceType> referenceTypes = vm.underlying().classesByName(originalName);
    for (ReferenceType type : referenceTypes) {
      Collection<BreakpointRequest> requests = requestsByType.get(type);
      if (requests == null) {
        continue;
      }
      for (BreakpointRequest req: requests) {
        delete(req);
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
          for (BreakpointRequest br: ri.ourRequests) {
            delete(br);
          }
          ri.ourRequests.clear();
        }
      }

      for (BreakpointRequest req: requests) {
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
          recreateBreakpointForAndroid(req, ri, verType);
        }
      }
    }
  }

  /**
   * An InternalException from the VM is ignored, so the loops that call this go on to the
   * remaining requests.
   */
  private void delete(BreakpointRequest req) {
    try {
      vm.underlying().eventRequestManager().deleteEventRequest(req);
    }
    catch (InternalException ie) {
    }
  }

  private void recreateBreakpoint(BreakpointRequest req, RequestInfo ri) {
    Location loc = req.location();
    try {
      // A line can map to several locations, and each gets its own mirror: if the line yields two
      // locations, two mirrors are added, both mapping back to req. With no line information, no
      // mirrors are made.
      List<Location> locations = loc.declaringType().locationsOfLine(loc.lineNumber());
      for (Location newLoc : locations) {
        BreakpointRequest newReq = vm.underlying().eventRequestManager().createBreakpointRequest(newLoc);        
        ri.addRequest(newReq);
        originalRequest.put(newReq, req);
        if (log.isEnabled()) {
          log.log("resubmit " + loc + " " + loc.declaringType().name() + "#" + loc.method().name());
        }
      }
    }
    catch (AbsentInformationException e) {
      // can not recreate
    }
  }  
  
  private void recreateBreakpointForAndroid(BreakpointRequest req, RequestInfo ri, ReferenceType verType) {
    Location oldLocation = req.location();
    try {
      // Line numbers come from the old location, but the line table searched is verType's.
      List<Location> locations = verType.locationsOfLine(oldLocation.lineNumber());
      for (Location newLoc : locations) {
        BreakpointRequest newReq = vm.underlying().eventRequestManager().createBreakpointRequest(newLoc);        
        ri.addRequest(newReq);
        originalRequest.put(newReq, req);
        if (log.isEnabled()) {
          log.log("resubmit for Android " + oldLocation + " " + verType.name() + "#" + newLoc.method().name());
        }
      }
    }
    catch (AbsentInformationException e) {
      // can not recreate
    }
  }

  // returns the original request a recreated request stands for, or null
  public EventRequest originalBreakpointRequest(EventRequest req) {
    // Gives null for any request that is not a current mirror, including originals.
    return originalRequest.get(req);
  }

  private void deleteBreakpointRequest(BreakpointRequest req) {
    // Removing first means an unknown or already deleted request returns at once.
    RequestInfo ri = requestInfo.remove(req);
    if (ri == null) return;
    if (log.isEnabled()) {
      Location loc = req.location();
      ReferenceType rt = loc.declaringType();
      log.log("delete request " + loc + " " + rt.name() + "#" + loc.method().name());
    }
    for (BreakpointRequest r: ri.ourRequests) {
      try {
        vm.underlying().eventRequestManager().deleteEventRequest(r);
      }
      catch (InternalException ie) {
      }      
      originalRequest.remove(r);
    }
    // Stops at the first list that held req; a request is added to only one list, under its
    // declaring type. An emptied list stays in the map.
    for(Collection<BreakpointRequest> requests: requestsByType.values()) {
      if (requests.remove(req)) break;
    }
  }

  /**
   * Clears bookkeeping only and makes no VM calls, so mirrors already created are not deleted
   * here.
   */
  public void deleteAll() {
    requestInfo.clear();
    originalRequest.clear();
    requestsByType.clear();
  }
  
  public void deleteEventRequest(EventRequest er) {
    // Requests of other kinds are ignored.
    if (er instanceof BreakpointRequest) {
      deleteBreakpointRequest((BreakpointRequest) er);
    }
  }
  
  public void deleteEventRequests(List< ? extends EventRequest > requests) {
    if (requests == null) return;
    for (EventRequest er: requests) {
      deleteEventRequest(er);
    }
  }
  
  public void addInstanceFilter(BreakpointRequest req, ObjectReference instance) {
    // Has no effect on requests not tracked by createBreakpointRequest.
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) ri.addInstanceFilter(instance);    
  }
  
  public void addThreadFilter(BreakpointRequest req, ThreadReference tr) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) ri.addThreadFilter(tr);    
  }
  
  public void addCountFilter(BreakpointRequest req, int count) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) ri.addCountFilter(count);
  }
  

  public void disable(BreakpointRequest req) {
    setEnabled(req, false);
  }
  
  public void enable(BreakpointRequest req) {
    setEnabled(req, true);
  }
  
  public void setEnabled(BreakpointRequest req, boolean val) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) ri.setEnabled(val);
  }
  
  public void setSuspendPolicy(BreakpointRequest req, int policy) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) ri.setSuspendPolicy(policy);
  }  
  
  private RequestInfo getRequestInfo(BreakpointRequest req) {
    return requestInfo.get(req);
  }  

  /**
   * Recorded settings plus the mirrors built from them; each setter stores the value and forwards
   * it to existing mirrors, so present and future mirrors match.
   */
  static class RequestInfo {
    List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    List<Integer> countFilters = new ArrayList<Integer>(1);
    boolean enabled = false;
    /**
     * Matches the JDI default for new requests.
     */
    int suspendPolicy = EventRequest.SUSPEND_ALL;
    List<BreakpointRequest> ourRequests = new ArrayList<BreakpointRequest>(1);

    public void addInstanceFilter(ObjectReference instance) {
      instanceFilters.add(instance);
      for (BreakpointRequest req: ourRequests) {
        req.addInstanceFilter(instance);
      }
    }

    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (BreakpointRequest req: ourRequests) {
        req.addThreadFilter(tr);
      }      
    }

    public void addCountFilter(int count) {
      countFilters.add(count);
      for (BreakpointRequest req: ourRequests) {
        req.addCountFilter(count);
      }            
    }

    public void setEnabled(boolean val) {
      enabled = val;
      for (BreakpointRequest req: ourRequests) {
        req.setEnabled(val);
      }                  
    }    
    
    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (BreakpointRequest req: ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    public void addRequest(BreakpointRequest req) {
      ourRequests.add(req);
      for(ObjectReference val: instanceFilters) req.addInstanceFilter(val);
      for(ThreadReference val: threadFilters) req.addThreadFilter(val);
      // Count filters are replayed in the order they were added.
      for(int val: countFilters) req.addCountFilter(val);
      // Filters and suspend policy go on before enabling, since JDI does not allow these changes
      // on an enabled request.
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);      
    }        
  }
  
}
