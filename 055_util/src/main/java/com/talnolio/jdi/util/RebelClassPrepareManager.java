/*
 * Wraps each debugger ClassPrepareRequest with its own request on the underlying request manager,
 * so filters can be rewritten before they reach JDI. createClassPrepareRequest registers the
 * debugger's request in requestInfo and creates one owned request, which is mapped back in
 * originalRequest. Filter, enable and policy calls go through RequestInfo, which records them and
 * applies them to owned requests. Enabling reaches JDI only after addClassFilter has rewritten a
 * plain, non-wildcard class pattern and called mayEnable. filterOurClassPrepareRequest strips
 * owned requests from lists so callers see only their own.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RebelClassPrepareManager {
    private final static Logger log = Logger.getLogger("classprepare");

    private final JRVirtualMachine vm;
    /**
     * Only requests registered by createClassPrepareRequest have an entry; setters called on other
     * requests do nothing.
     */
    private Map<ClassPrepareRequest, RequestInfo> requestInfo =
        Collections.synchronizedMap(new HashMap<ClassPrepareRequest, RequestInfo>());

    /**
     * Maps each owned request to the debugger request it was created for.
     * filterOurClassPrepareRequest also uses its keys as the test for ownership.
     */
    private Map<ClassPrepareRequest, ClassPrepareRequest> originalRequest =
        Collections.synchronizedMap(new HashMap<ClassPrepareRequest, ClassPrepareRequest>());

    /**
     * Stores every filter in order so addRequest can replay it on requests added later, and
     * applies each new setting to the requests already owned.
     */
    static class RequestInfo {
        List<String> classExclusionFilters = new ArrayList<String>(1);
        List<String> classFilters = new ArrayList<String>(1);
        List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
        List<String> sourceNamePatternFilters = new ArrayList<String>(1);

        boolean enabled = false;
        /**
         * Gates enabling: setEnabled always records the flag but forwards it only after mayEnable
         * has been called. Example: setEnabled(true) before any qualifying addClassFilter leaves
         * owned requests disabled, and the flag reaches them only through a later setEnabled call.
         * addRequest applies the stored flag without this gate.
         */
        boolean mayEnable = false;
        int suspendPolicy = EventRequest.SUSPEND_ALL;

        List<ClassPrepareRequest> ourRequests = new ArrayList<ClassPrepareRequest>(1);

        public void addClassExclusionFilter(String classPattern) {
            classExclusionFilters.add(classPattern);
            for (ClassPrepareRequest req: ourRequests) {
                req.addClassExclusionFilter(classPattern);
            }
        }

        public void addClassFilter(String classPattern) {
            classFilters.add(classPattern);
            for (ClassPrepareRequest req: ourRequests) {
                req.addClassFilter(classPattern);
            }
        }

        public void addClassFilter(ReferenceType rt) {
            classTypeFilters.add(rt);
            for (ClassPrepareRequest req: ourRequests) {
                req.addClassFilter(rt);
            }
        }

        public void addSourceNameFilter(String sourceNamePattern) {
            sourceNamePatternFilters.add(sourceNamePattern);
            for (ClassPrepareRequest req: ourRequests) {
                req.addSourceNameFilter(sourceNamePattern);
            }
        }

        public void setEnabled(boolean val) {
            enabled = val;
            if (!mayEnable) {
                return;
            }
            for (ClassPrepareRequest req: ourRequests) {
                req.setEnabled(val);
            }
        }

        public void setSuspendPolicy(int policy) {
            suspendPolicy = policy;
            for (ClassPrepareRequest req: ourRequests) {
                req.setSuspendPolicy(policy);
            }
        }

        /**
         * Filters and the suspend policy go on before setEnabled, because JDI rejects filter
         * changes on an enabled request.
         */
        public void addRequest(ClassPrepareRequest req) {
            ourRequests.add(req);
            for (String s: classExclusionFilters) {
                req.addClassExclusionFilter(s);
            }
            for (String s: classFilters) {
                req.addClassFilter(s);
            }
            for (ReferenceType rt: classTypeFilters) {
                req.addClassFilter(rt);
            }
            for (String s: sourceNamePatternFilters) {
                req.addSourceNameFilter(s);
            }
            req.setSuspendPolicy(suspendPolicy);
            req.setEnabled(enabled);
        }

        void mayEnable() {
            mayEnable = true;
        }
    }


    public RebelClassPrepareManager(JRVirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * When configuration disables breakpoint handling, this does nothing and the request stays
     * unregistered. Otherwise the caller's request gets a RequestInfo and one owned request, which
     * starts disabled with SUSPEND_ALL; the caller's request itself is not configured here.
     */
    public void createClassPrepareRequest(ClassPrepareRequest req) {
        if (!Configuration.getInstance().handleBreakpoints()) {
            return;
        }
        RequestInfo ri = new RequestInfo();
        requestInfo.put(req, ri);

        ClassPrepareRequest newReq = vm.underlying().eventRequestManager().createClassPrepareRequest();
        ri.addRequest(newReq);
        originalRequest.put(newReq, req);
    }

    public EventRequest originalClassPrepareRequest(EventRequest req) {
        return originalRequest.get(req);
    }

    /**
     * Removing the entry first makes repeat deletes do nothing. Owned requests are deleted from
     * the underlying request manager and unmapped.
     */
    private void deleteClassPrepareRequest(ClassPrepareRequest req) {
        RequestInfo ri = requestInfo.remove(req);
        if (ri == null) {
            return;
        }

        for (ClassPrepareRequest r: ri.ourRequests) {
            vm.underlying().eventRequestManager().deleteEventRequest(r);
            originalRequest.remove(r);
        }
    }

    /**
     * Returns a new list in the original order without any request created here. For example, [a,
     * own, b] gives [a, b]; the input list is left unchanged.
     */
    public List<ClassPrepareRequest> filterOurClassPrepareRequest(List<ClassPrepareRequest> requests) {
        List<ClassPrepareRequest> result = new ArrayList<ClassPrepareRequest>();
        for (ClassPrepareRequest cpr: requests) {
            if (!originalRequest.containsKey(cpr)) {
                result.add(cpr);
            }
        }
        return result;
    }

    /**
     * Other request kinds are ignored.
     */
    public void deleteEventRequest(EventRequest er) {
        if (er instanceof ClassPrepareRequest) {
            deleteClassPrepareRequest((ClassPrepareRequest) er);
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

    public void addClassExclusionFilter(ClassPrepareRequest req, String classPattern) {
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            ri.addClassExclusionFilter(classPattern);
        }
    }

    public void addClassFilter(ClassPrepareRequest req, ReferenceType rt) {
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            ri.addClassFilter(rt);
        }
    }

    /**
     * Wildcard patterns, meaning those with a leading or trailing *, pass through unchanged and do
     * not allow enabling. For a plain name on Griffin that TypeUtil.isAnnonomousInner accepts, the
     * first loaded type with a non-null mapping goes through mapInnerClassType and getOriginType,
     * and that type's name replaces the pattern. Then "$$M$*" is appended and enabling is allowed,
     * so for example "a.B" becomes "a.B$$M$*".
     */
    public void addClassFilter(ClassPrepareRequest req, String classPattern) {
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            if (!classPattern.startsWith("*") && !classPattern.endsWith("*")) {
                if (vm.isGriffin() && TypeUtil.isAnnonomousInner(classPattern)) {
                    List<ReferenceType> origTypes = vm.underlying().classesByName(classPattern);
                    Iterator typeIterator = origTypes.iterator();
                    while (typeIterator.hasNext()) {
                        ReferenceType rt = (ReferenceType) typeIterator.next();
                        ReferenceType mappedType = vm.getDebuggerIntegration().mapInnerClassType(rt);
                        if (mappedType == null) {
                            continue;
                        }
                        // Uninitialized types are passed to checkAndReload both before and after
                        // mapping to the origin type; break keeps only the first mapped type.
                        if (!mappedType.isInitialized()) {
                            vm.getDebuggerIntegration().checkAndReload(Collections.singletonList(mappedType));
                        }

                        mappedType = vm.getDebuggerIntegration().getOriginType(mappedType);
                        if (!mappedType.isInitialized()) {
                            vm.getDebuggerIntegration().checkAndReload(Collections.singletonList(mappedType));
                        }
                        log.log("changed filter " + mappedType.name());
                        classPattern = mappedType.name();
                        break;
                    }
                }
                // This suffix is appended to every plain pattern, including names that were not
                // rewritten above.
                classPattern += "$$M$" + "*";
                ri.mayEnable();
                if (log.isEnabled()) {
                    log.log("submit additional request for " + classPattern);
                }
            }
            ri.addClassFilter(classPattern);
        }
    }

    public void addSourceNameFilter(ClassPrepareRequest req, String sourceNamePattern) {
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            ri.addSourceNameFilter(sourceNamePattern);
        }
    }

    public void disable(ClassPrepareRequest req) {
        setEnabled(req, false);
    }

    public void enable(ClassPrepareRequest req) {
        setEnabled(req, true);
    }

    public void setEnabled(ClassPrepareRequest req, boolean val) {
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            ri.setEnabled(val);
        }
    }
    public void setSuspendPolicy(ClassPrepareRequest req, int policy) {
        RequestInfo ri = getRequestInfo(req);
        if (ri != null) {
            ri.setSuspendPolicy(policy);
        }
    }

    private RequestInfo getRequestInfo(ClassPrepareRequest req) {
        return requestInfo.get(req);
    }
}
