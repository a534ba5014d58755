/*
 * Tracks breakpoint requests on types the VM reports as reloadable, and keeps any extra JDI
 * requests created for them in step with the debugger's settings. createBreakpointRequest
 * registers a request in requestInfo. The filter, enable and suspend-policy setters look it up
 * there and forward the change to its RequestInfo, which records the change and applies it to
 * every request it owns. When re-arming fails, resubmit creates new requests at each location of
 * the same line, gives them to that RequestInfo, and maps each one back to the caller's request in
 * originalRequest so originalBreakpointRequest can translate events. Deleting a registered request
 * removes its owned requests from both request managers and both maps.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RebelBreakpointManager {
    private final static Logger log = Logger.getLogger("breakpoint");

    private final JRVirtualMachine vm;
    /**
     * Keyed by the debugger's own requests, and only those registered by createBreakpointRequest
     * have an entry, so every public setter does nothing for other requests. The synchronized
     * wrapper makes single get, put and remove calls atomic, but not iteration.
     */
    private Map<BreakpointRequest, RequestInfo> requestInfo =
        Collections.synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());

    /**
     * Maps each extra request made in resubmit back to the debugger request it stands for; these
     * entries are removed together with their owner in deleteBreakpointRequest.
     */
    private Map<BreakpointRequest, BreakpointRequest> originalRequest =
        Collections.synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());

    /**
     * Holds the remembered settings for one debugger request plus the extra requests made for it.
     * Each setter stores the value first, so requests added later still receive it through
     * addRequest, and then applies it to the requests already owned.
     */
    static class RequestInfo {
        /**
         * Filters are kept in the order they were added and replayed in that order. Count filters
         * are separate entries, so adding 5 and then 3 gives each new request two count filters.
         */
        List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
        List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
        List<Integer> countFilters = new ArrayList<Integer>(1);

        /**
         * Requests added before any setEnabled(true) call are created disabled.
         */
        boolean enabled = false;
        int suspendPolicy = EventRequest.SUSPEND_ALL;

        /**
         * Filled only by resubmit, so this stays empty until a re-arm attempt fails.
         */
        List<BreakpointRequest> ourRequests = new ArrayList<BreakpointRequest>(1);

        public void addInstanceFilter(ObjectReference or) {
            instanceFilters.add(or);
            // Only owned requests are changed here; the caller's own request is not touched.
            for (BreakpointRequest req: ourRequests) {
                req.addInstanceFilter(or);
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

        /**
         * Filters and suspend policy are applied before enabling because JDI rejects changes to an
         * enabled request with InvalidRequestStateException, so enabling must stay last. Until
         * setSuspendPolicy is called, the JDI default SUSPEND_ALL is passed.
         */
        public void addRequest(BreakpointRequest req) {
            // The request is listed before it is configured, so if a filter call throws, it is
            // still owned and is deleted with the rest.
            ourRequests.add(req);
            for (ObjectReference val: instanceFilters) {
                req.addInstanceFilter(val);
            }
            for (ThreadReference val: threadFilters) {
                req.addThreadFilter(val);
            }
            for (int val: countFilters) {
                req.addCountFilter(val);
            }
            req.setSuspendPolicy(suspendPolicy);
            req.setEnabled(enabled);
        }
    }


    public RebelBreakpointManager(JRVirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * Registers the request only when configuration allows breakpoint handling and its declaring
     * type is reloadable. Other requests get no RequestInfo, so later calls on them here do
     * nothing. A registered request is also passed on to vm.eventManager().
     */
    public void createBreakpointRequest(BreakpointRequest req) {
        if (!Configuration.getInstance().handleBreakpoints()) {
            return;
        }
        Location loc = req.location();
        ReferenceType rt = loc.declaringType();

        boolean isRebelType = vm.isReloadableType(rt);

        if (log.isEnabled()) {
            log.log(loc + " " + rt.name() + "#" + loc.method().name() + " " + isRebelType);
        }

        if (isRebelType) {
            requestInfo.put(req, new RequestInfo());
            vm.eventManager().createBreakpointRequest(req);
        }
    }

    public void resubmit(BreakpointRequest req) {
        if (log.isEnabled()) {
            log.log("entering resubmit for " + req.location());
        }
        if (log.isEnabled()) {
            Location loc = req.location();
            ReferenceType rt = loc.declaringType();
            log.log("maybe resubmit " + loc + " " + rt.name() + "#" + loc.method().name() + " " + req.isEnabled());
        }
        RequestInfo ri = getRequestInfo(req);
        if (ri == null) {
            return;
        }

        // The debugger request's own enabled state decides this, not RequestInfo.enabled.
        if (!req.isEnabled()) {
            return;
        }

        // Re-arm the most recently created request (or the original one if none were created)
        BreakpointRequest latestRequest =
            ri.ourRequests.isEmpty() ? req : ri.ourRequests.get(ri.ourRequests.size() - 1);

        try {
            // Either exception below falls through to building new requests instead of
            // propagating.
            latestRequest.disable();
            latestRequest.enable();
            return;
        } catch (InvalidRequestStateException e) {
        } catch (InternalException e) {
        }

        // OK. we have problems. Let's create separate request for real class
        Location loc = req.location();
        try {
            // A type without line information throws AbsentInformationException, which ends the
            // fallback with nothing created. Each failed call appends more requests, and
            // latestRequest then picks the newest one.
            List<Location> locations = loc.declaringType().locationsOfLine(loc.lineNumber());
            Iterator<Location> it = locations.iterator();
            while (it.hasNext()) {
                Location newLoc = it.next();
                // New requests are made directly on the underlying request manager, not through
                // vm.eventManager(), and ri owns them so its setters keep them in step.
                BreakpointRequest newReq = vm.underlying().eventRequestManager().createBreakpointRequest(newLoc);
                ri.addRequest(newReq);
                originalRequest.put(newReq, req);

                if (log.isEnabled()) {
                    log.log("resubmit " + loc + " " + loc.declaringType().name() + "#" + loc.method().name());
                }
            }
        } catch (AbsentInformationException e) {
        }
    }

    /**
     * Returns null for any request not created by resubmit, including the debugger's own requests.
     */
    public EventRequest originalBreakpointRequest(EventRequest req) {
        return originalRequest.get(req);
    }

    /**
     * Removing the entry first means a second delete of the same request returns at once.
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

        Iterator<BreakpointRequest> it = ri.ourRequests.iterator();
        while (it.hasNext()) {
            BreakpointRequest r = it.next();

            // An InternalException from the underlying manager is ignored, so the remaining owned
            // requests are still deleted and unmapped.
            vm.eventManager().deleteBreakpointRequest(r);

            try {
                vm.underlying().eventRequestManager().deleteEventRequest(r);
            } catch (InternalException e) {
            }
            originalRequest.remove(r);
        }
    }

    /**
     * Clears both maps without calling either request manager.
     */
    public void deleteAll() {
        requestInfo.clear();
        originalRequest.clear();
    }

    /**
     * Other request kinds are ignored, so callers can pass mixed lists.
     */
    public void deleteEventRequest(EventRequest er) {
        if (er instanceof BreakpointRequest) {
            deleteBreakpointRequest((BreakpointRequest) er);
        }
    }

    /**
     * A null list is treated as empty.
     */
    public void deleteEventRequests(List<? extends EventRequest> requests) {
        if (requests == null) {
            return;
        }
        Iterator<? extends EventRequest> it = requests.iterator();
        while (it.hasNext()) {
            deleteEventRequest(it.next());
        }
    }

    /**
     * This setter and the ones below forward to the request's RequestInfo and do nothing for
     * unregistered requests.
     */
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

    /**
     * When the VM is Griffin and the type is reloadable and accepted by
     * TypeUtil.isAnnonomousInner, the location is moved to the first location on the same line in
     * the type returned by mapInnerClassType. Any failure is logged and loc is returned, including
     * a line with no locations, where get(0) throws. In every other case loc is returned
     * unchanged.
     */
    public Location fixLocation(Location loc) {
        ReferenceType rt = loc.declaringType();
        log.log("fixLocation: " + loc.declaringType() + ":" + loc.lineNumber());
        if (vm.isGriffin() && vm.isReloadableType(rt) && TypeUtil.isAnnonomousInner(rt.name())) {
            ReferenceType mappedRT = vm.getDebuggerIntegration().mapInnerClassType(rt);
            // This is an identity comparison: a mapping that returns the same ReferenceType leaves
            // loc as it is.
            if (mappedRT != rt) {
                try {
                    log.log("fixLocation: " + rt.name() + " >> " + mappedRT.name());
                    log.log("line: " + loc.lineNumber());
                    // This loop only logs the lines; the result does not depend on it.
                    java.util.List<Location> all = mappedRT.allLineLocations();
                    for (java.util.Iterator<Location> locs = all.iterator(); locs.hasNext();) {
                        Location lo = locs.next();
                        log.log("real loc: " + lo.lineNumber());
                    }
                    return (Location) mappedRT.locationsOfLine(loc.lineNumber()).get(0);
                } catch (Throwable ex) {
                    log.error(ex);
                    return loc;
                }
            }
            else {
                return loc;
            }
        }
        else {
            return loc;
        }
    }
}
