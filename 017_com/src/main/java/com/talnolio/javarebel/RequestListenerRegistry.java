/*
 * Dispatches servlet request events to request listeners. Global listeners apply to every context,
 * and context listeners are stored per servlet context after resolveContext maps the context to
 * its key. Both fields are static, so every instance shares the same registrations. For a raw
 * request, global listeners run first and then the context's own; dispatch stops at the first
 * listener that returns true. Before-request and finally events reach every listener. Any
 * throwable from a listener is logged and swallowed, so one failing listener does not stop the
 * rest.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class RequestListenerRegistry implements RequestIntegration {

  private static final RebelLogger log = RebelLogger.getInstance("Core-SDK");
  /**
   * Copy-on-write list, so the fire methods iterate over a snapshot and registrations made during
   * dispatch do not disturb them.
   */
  private static final List globalListeners = new CopyOnWriteArrayList();
  /**
   * Weak keys let a context's entry vanish once the context is otherwise unreachable. Iterating
   * this synchronized wrapper requires locking the map itself.
   */
  private static final Map contextListeners = Collections.synchronizedMap(new WeakHashMap());

  private List getContextListeners(RebelServletContext context) {
    // Holding the map lock makes the lookup and put atomic, so two callers adding to a new context
    // share a single list.
    synchronized (contextListeners) {
      List listeners = (List) contextListeners.get(context);
      if (listeners == null) {
        listeners = new CopyOnWriteArrayList();
        contextListeners.put(context, listeners);
      }
      return listeners;
    }
  }

  public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
    for (Iterator it = globalListeners.iterator(); it.hasNext();) {
      RequestListener listener = (RequestListener) it.next();
      // Returning here means the remaining global listeners and all context listeners never see
      // this request.
      if (invokeRawRequest(listener, context, request, response)) {
        return true;
      }
    }
    // The lookup uses the same resolved key that addRequestListener stores under, so the given
    // context and its resolved form share one list.
    List listeners = (List) contextListeners.get(resolveContext(context));
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        RequestListener listener = (RequestListener) it.next();
        if (invokeRawRequest(listener, context, request, response)) {
          return true;
        }
      }
    }
    if (log.isTraceEnabled()) {
      log.trace("No request listeners for " + MiscUtil.identityToString(context));
    }
    // False is returned whenever no listener returns true, including when none are registered.
    return false;
  }

  public void fireBeforeRequest(RebelServletContext context) {
    PerfTimer t = PerfTimer.createStopWatch("fireBeforeRequest");
    try {
      invokeBeforeRequest(globalListeners);
      // get returns null for a context with no listeners; invokeBeforeRequest accepts null.
      invokeBeforeRequest((List) contextListeners.get(resolveContext(context)));
      // contextListeners.size() counts contexts rather than listeners; for example, two contexts
      // with three listeners each log as context = 2.
      if (log.isTraceEnabled() && (globalListeners.size() > 0 || contextListeners.size() > 0)) {
        log.trace("Before request listeners done, on " + MiscUtil.identityToString(context) + " global = " + globalListeners.size()
              + " context = " + contextListeners.size());
      }
    } finally {
      // The stop watch can be null, so it is only stopped when one was created.
      if (t != null) {
        t.stop();
      }
    }
  }

  private void invokeBeforeRequest(List listeners) {
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        RequestListener listener = (RequestListener) it.next();
        invokeBeforeRequest(listener);
      }
    }
  }

  public void fireRequestFinally(RebelServletContext context) {
    PerfTimer t = PerfTimer.createStopWatch("fireRequestFinally");
    try {
      invokeRequestFinally(globalListeners);
      // Global listeners always run before context listeners, in the same order as before-request
      // events.
      invokeRequestFinally((List) contextListeners.get(resolveContext(context)));
      if (log.isTraceEnabled() && (globalListeners.size() > 0 || contextListeners.size() > 0)) {
        log.trace("Request finally listeners done, on " + MiscUtil.identityToString(context) + " global = " + globalListeners.size()
              + " context = " + contextListeners.size());
      }
    } finally {
      if (t != null) {
        t.stop();
      }
    }
  }

  private void invokeRequestFinally(List listeners) {
    if (listeners != null) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        RequestListener listener = (RequestListener) it.next();
        invokeRequestFinally(listener);
      }
    }
  }

  /**
   * A listener that throws counts as not having handled the request, so dispatch continues with
   * the next one.
   */
  private boolean invokeRawRequest(RequestListener listener, Object context, Object request, Object response) {
    boolean handled = false;
    try {
      handled = listener.rawRequest(context, request, response);
      if (handled && log.isInfoEnabled()) {
        log.info("Request listener " + MiscUtil.dumpToString(listener) + " fully managed a request");
      }
    } catch (Throwable ex) {
      log.errorEcho("An error occured in a request listener while handling raw request", ex);
    }
    return handled;
  }

  private void invokeBeforeRequest(RequestListener listener) {
    try {
      listener.beforeRequest();
    } catch (Throwable t) {
      log.errorEcho("An error occured in a request listener while handling before request event", t);
    }
  }

  private void invokeRequestFinally(RequestListener listener) {
    try {
      listener.requestFinally();
    } catch (Throwable t) {
      log.errorEcho("An error occured in a request listener while handling request finally event", t);
    }
  }

  public void addRequestListener(RebelServletContext context, RequestListener listener) {
    // The context is resolved so that registrations use the same key the fire methods look up.
    context = resolveContext(context);
    // Duplicates are allowed: adding the same listener twice makes it run twice per event.
    getContextListeners(context).add(listener);
    if (log.isInfoEnabled()) {
      log.info("Added request listener " + MiscUtil.dumpToString(listener) + " for servlet context " + MiscUtil.identityToString(context));
    }
  }

  public void removeRequestListener(RebelServletContext context, RequestListener listener) {
    context = resolveContext(context);
    // Unlike adding, removal never creates a list, so an unknown context is only logged.
    List listeners = (List) contextListeners.get(context);
    if (listeners == null) {
      log.info("Cannot remove request listener " + MiscUtil.dumpToString(listener) + " of unknowwn servlet context " + MiscUtil.identityToString(context));
    } else if (listeners.remove(listener)) {
      if (log.isInfoEnabled()) {
        log.info("Removed request listener " + MiscUtil.dumpToString(listener) + " of servlet context " + MiscUtil.identityToString(context));
      }
    } else {
      if (log.isInfoEnabled()) {
        log.info("Cannot remove unknown request listener " + MiscUtil.dumpToString(listener) + " of servlet context " + MiscUtil.identityToString(context));
      }
    }
  }

  public void addRequestListener(RequestListener listener) {
    globalListeners.add(listener);
    if (log.isInfoEnabled()) {
      log.info("Added global request listener " + MiscUtil.dumpToString(listener));
    }
  }

  public void removeRequestListener(RequestListener listener) {
    // A listener found in the global list loses one occurrence there, and the method returns
    // without searching the context lists.
    if (globalListeners.remove(listener)) {
      if (log.isInfoEnabled()) {
        log.info("Removed global request listener " + MiscUtil.dumpToString(listener));
      }
      return;
    }
    boolean found = false;
    // Iterating the synchronized map requires its lock.
    synchronized (contextListeners) {
      for (Iterator it = contextListeners.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        RebelServletContext context = (RebelServletContext) entry.getKey();
        List listeners = (List) entry.getValue();
        // A listener is removed from every context that holds it, one occurrence per context.
        if (listeners.remove(listener)) {
          if (log.isInfoEnabled()) {
            log.info("Removed request listener " + MiscUtil.dumpToString(listener) + " of servlet context "
                  + MiscUtil.identityToString(context));
          }
          found = true;
        }
      }
    }
    if (!found && log.isInfoEnabled()) {
      log.info("Cannot remove unknown request listener " + MiscUtil.dumpToString(listener));
    }
  }

  /**
   * This mapping decides the key under which every per-context list is stored and looked up.
   */
  private static RebelServletContext resolveContext(RebelServletContext context) {
    return FacadeUnwrapper.unwrapFacade(context);
  }

}
