/*
 * Dispatches servlet request events to listeners registered either globally or for one servlet
 * context. Both registries are static, so every instance shares them. Context lists live in a
 * synchronized WeakHashMap keyed by the unwrapped context, so a context that is no longer
 * referenced drops its listeners. Each fire method visits global listeners before those of the
 * request's context. Each listener call is wrapped so that a thrown error is logged instead of
 * stopping the others. Listener lists are copy-on-write, so listeners can be added or removed
 * while an event is being delivered.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Dispatches request events to global and per servlet context request listeners.
 *
 */
public class RequestIntegrationImpl implements RequestIntegration {

    private static final CoreLogger log = CoreLogger.getInstance("Core-SDK");
    /**
     * Copy-on-write means firing can iterate without a lock and never gets a
     * ConcurrentModificationException.
     */
    private static final List<RequestListener> globalListeners = new CopyOnWriteArrayList<>();
    /**
     * With weak keys, an entry disappears once its context is no longer referenced elsewhere; the
     * synchronized wrapper guards single calls, not compound ones.
     */
    private static final Map<RebelServletContext, List<RequestListener>> contextListeners = Collections.synchronizedMap(new WeakHashMap<RebelServletContext, List<RequestListener>>());

    private List<RequestListener> getContextListeners(RebelServletContext context) {
        List<RequestListener> list = null;
        // Holding the map's lock makes get-then-put atomic, so two threads adding to a new context
        // end up sharing one list.
        synchronized (contextListeners) {
            list = contextListeners.get(context);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                contextListeners.put(context, list);
            }
        }
        return list;
    }

    public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
        // Dispatch stops early: the first listener returning true owns the request, and no later
        // listener, global or per context, is called.
        for (RequestListener listener : globalListeners) {
            if (callRawRequest(listener, context, request, response)) {
                return true;
            }
        }
        // A plain get, not getContextListeners, so firing for a context without listeners creates
        // no entry; the key is unwrapped the same way addRequestListener stores it.
        List<RequestListener> list = contextListeners.get(resolveContext(context));
        if (list != null) {
            for (RequestListener listener : list) {
                if (callRawRequest(listener, context, request, response)) {
                    return true;
                }
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("No request listeners for " + MiscUtil.identityToString(context));
        }

        // false tells the caller that no listener took over the request.
        return false;
    }

    public void fireBeforeRequest(RebelServletContext context) {
        PerfTimer t = PerfTimer.createStopWatch("fireBeforeRequest");
        try {
            notifyBeforeRequest(globalListeners);

            List<RequestListener> list = contextListeners.get(resolveContext(context));
            notifyBeforeRequest(list);
            // contextListeners.size() counts registered contexts, not the listeners of this
            // context.
            if (log.isTraceEnabled() && (globalListeners.size() > 0 || contextListeners.size() > 0)) {
                log.trace("Before request listeners done, on " + MiscUtil.identityToString(context) + " global = " + globalListeners.size() + " context = " + contextListeners.size());
            }
        } finally {
            // Stopped in finally so the timing is closed on every exit path.
            if (t != null) {
                t.stop();
            }
        }
    }

    private void notifyBeforeRequest(List<RequestListener> list) {
        if (list != null) {
            for (RequestListener listener : list) {
                invokeBeforeRequest(listener);
            }
        }
    }

    public void fireRequestFinally(RebelServletContext context) {
        PerfTimer t = PerfTimer.createStopWatch("fireRequestFinally");
        try {
            notifyRequestFinally(globalListeners);

            // Same order as fireBeforeRequest: global listeners first, then those of the unwrapped
            // context.
            List<RequestListener> list = contextListeners.get(resolveContext(context));
            notifyRequestFinally(list);
            if (log.isTraceEnabled() && (globalListeners.size() > 0 || contextListeners.size() > 0)) {
                log.trace("Request finally listeners done, on " + MiscUtil.identityToString(context) + " global = " + globalListeners.size() + " context = " + contextListeners.size());
            }
        } finally {
            if (t != null) {
                t.stop();
            }
        }
    }

    private void notifyRequestFinally(List<RequestListener> list) {
        if (list != null) {
            for (RequestListener listener : list) {
                invokeRequestFinally(listener);
            }
        }
    }

    /**
     * Returns true only when the listener itself returned true; a thrown Throwable is logged and
     * counts as not managed, so dispatch moves on to the next listener.
     */
    private boolean callRawRequest(RequestListener listener, Object request, Object response, Object chain) {
        boolean managed = false;
        try {
            managed = listener.rawRequest(request, response, chain);
            if (managed && log.isInfoEnabled()) {
                log.info("Request listener " + MiscUtil.dumpToString(listener) + " fully managed a request");
            }
        } catch (Throwable e) {
            log.errorEcho("An error occured in a request listener while handling raw request", e);
        }
        return managed;
    }

    /**
     * Catching Throwable isolates listeners, so one failing beforeRequest does not skip the rest.
     */
    private void invokeBeforeRequest(RequestListener listener) {
        try {
            listener.beforeRequest();
        } catch (Throwable e) {
            log.errorEcho("An error occured in a request listener while handling before request event", e);
        }
    }

    private void invokeRequestFinally(RequestListener listener) {
        try {
            listener.requestFinally();
        } catch (Throwable e) {
            log.errorEcho("An error occured in a request listener while handling request finally event", e);
        }
    }

    public void addRequestListener(RebelServletContext context, RequestListener listener) {
        // Unwrapping first means a facade and the context it wraps share one listener list.
        context = resolveContext(context);
        List<RequestListener> list = getContextListeners(context);
        list.add(listener);
        if (log.isInfoEnabled()) log.info("Added request listener " + MiscUtil.dumpToString(listener) + " for servlet context " + MiscUtil.identityToString(context));
    }

    public void removeRequestListener(RebelServletContext context, RequestListener listener) {
        context = resolveContext(context);
        // Uses get rather than getContextListeners, so removing from an unknown context does not
        // create an empty entry.
        List<RequestListener> list = contextListeners.get(context);
        if (list == null) {
            log.info("Cannot remove request listener " + MiscUtil.dumpToString(listener) + " of unknowwn servlet context " + MiscUtil.identityToString(context));
            return;
        }
        // The list allows duplicates and remove takes out one occurrence, so a listener added
        // twice needs two removals.
        if (list.remove(listener)) {
            if (log.isInfoEnabled()) log.info("Removed request listener " + MiscUtil.dumpToString(listener) + " of servlet context " + MiscUtil.identityToString(context));
        } else {
            if (log.isInfoEnabled()) log.info("Cannot remove unknown request listener " + MiscUtil.dumpToString(listener) + " of servlet context " + MiscUtil.identityToString(context));
        }
    }

    public void addRequestListener(RequestListener listener) {
        globalListeners.add(listener);
        if (log.isInfoEnabled()) log.info("Added global request listener " + MiscUtil.dumpToString(listener));
    }

    public void removeRequestListener(RequestListener listener) {
        // A listener found in the global list is removed only there; context lists are searched
        // only when it was not global.
        if (globalListeners.remove(listener)) {
            if (log.isInfoEnabled()) log.info("Removed global request listener " + MiscUtil.dumpToString(listener));
        } else {
            boolean found = false;
            // Iterating the entry set of a synchronizedMap requires holding its lock, or
            // concurrent puts could break the iteration.
            synchronized (contextListeners) {
                for (Map.Entry<RebelServletContext, List<RequestListener>> e : contextListeners.entrySet()) {
                    RebelServletContext context = e.getKey();
                    List<RequestListener> list = e.getValue();
                    // Removes the listener from every context that holds it, not just the first.
                    if (list.remove(listener)) {
                        if (log.isInfoEnabled()) log.info("Removed request listener " + MiscUtil.dumpToString(listener) + " of servlet context " + MiscUtil.identityToString(context));
                        found = true;
                    }
                }
            }
            if (!found && log.isInfoEnabled()) log.info("Cannot remove unknown request listener " + MiscUtil.dumpToString(listener));
        }
    }

    private static RebelServletContext resolveContext(RebelServletContext context) {
        // Delegates to FacadeUnwrapper so that registration, lookup and removal all key on the
        // same object.
        return FacadeUnwrapper.unwrapFacade(context);
    }

}
