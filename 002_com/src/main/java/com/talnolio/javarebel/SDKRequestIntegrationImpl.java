/*
 * Dispatches servlet request events to listeners that are either global or tied to one servlet
 * context. Each fire method asks getListeners for the context's merged, priority-sorted list. That
 * list is built once and cached per context until any registration change clears the whole cache.
 * Registration and list building share this object's lock, and the static unregisterServletContext
 * takes the same lock on the factory's instance. A listener that throws is logged and skipped, so
 * the remaining listeners still run.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class SDKRequestIntegrationImpl implements RequestIntegration {

  private static final Logger2 logger = Logger2.getLogger("Core-SDK");

  /**
   * Listeners applied to every context, in registration order; the same listener may appear more
   * than once.
   */
  private final List<RequestListener> globalListeners = new ArrayList<RequestListener>();
  /**
   * Per-context listeners keyed by the unwrapped context; as a WeakHashMap it does not keep a
   * context reachable, so an entry can drop once its context is otherwise unreferenced.
   */
  private final Map<RebelServletContext, List<RequestListener>> contextListeners = new WeakHashMap<RebelServletContext, List<RequestListener>>();
  /**
   * Merged, sorted lists keyed by the context exactly as callers pass it. A cached list is never
   * modified after it is built; each registration change clears this map instead, so a fire method
   * can iterate its list outside the lock while registrations change.
   */
  private final Map<RebelServletContext, List<RequestListener>> listenerCache = new WeakHashMap<RebelServletContext, List<RequestListener>>();

  public SDKRequestIntegrationImpl() {
    // Request logging is installed as a global listener once, at construction; a later change to
    // the setting does not affect this instance.
    if (isRequestLoggingEnabled()) {
      globalListeners.add(new HttpRequestLogger());
    }
  }

  private boolean isRequestLoggingEnabled() {
    String logProp = ConfigurationFactory.getInstance().getProperty("rebel.log.request");
    // Boolean.valueOf is true only for "true" in any case, so an explicit "false" disables logging
    // even with info level on; only an unset property falls back to whether info logging is
    // enabled.
    return Boolean.valueOf(logProp) || (logProp == null && LoggerFactory.getInstance().isInfoEnabled());
  }

  @Override
  public boolean fireRawRequest(RebelServletContext servletContext, Object req, Object resp) {
    StopWatch sw = PerfTimer.start("fireRawRequest");
    try {
      // Listeners are tried in priority order, and the first one reporting that it handled the
      // request ends the loop, so later listeners never see it; the stopwatch still stops in the
      // finally block on that early return.
      for (RequestListener requestListener: getListeners(servletContext)) {
        if (invokeRawRequest(requestListener, servletContext, req, resp)) {
          return true;
        }
      }

      if (logger.isTraceEnabled()) {
        logger.trace("No raw request listeners for " + MiscUtil.identityToString(servletContext));
      }

      // No listener claimed the request: the list was empty, every listener returned false, or the
      // ones that did not threw.
      return false;
    } finally {
      sw.stop();
    }
  }

  private boolean invokeRawRequest(RequestListener requestListener, RebelServletContext servletContext, Object req, Object resp) {
    boolean executed = false;
    try {
      if (logger.isTraceEnabled()) {
        logger.trace("RequestListener.rawRequest for listener '" + MiscUtil.dumpToString(requestListener) + "' priority '" + requestListener.priority() + "'.");
      }

      executed = requestListener.rawRequest(servletContext, req, resp);

      if (executed && logger.isInfoEnabled()) {
        logger.info("Request listener " + MiscUtil.dumpToString(requestListener) + " fully managed a request");
      }
      // no further raw requests evaluation if executed
    } catch (Throwable t) {
      // A throwing listener counts as not having handled the request, so the loop moves on. The
      // list is looked up again here: a listener still registered for this context is reported as
      // an error on the console, while one removed during the call, whose rebuilt list no longer
      // holds it, is only logged as a warning.
      if (getListeners(servletContext).contains(requestListener)) {
        logger.errorToConsole("An error occured in a request listener while handling raw request", t);
      }
      else {
        logger.warn("An error occured in a request listener while handling raw request", t);
      }
    }
    return executed;
  }

  @Override
  public void fireBeforeRequest(RebelServletContext servletContext) {
    StopWatch sw = PerfTimer.start("fireBeforeRequest");
    try {
      List<RequestListener> requestListeners = getListeners(servletContext);
      // Every listener gets the event in priority order, even after an earlier one throws.
      for (RequestListener requestListener: requestListeners) {
        invokeBeforeRequest(requestListener, servletContext);
      }
      if (logger.isTraceEnabled()) {
        logger.trace("Before request listeners done, on " + MiscUtil.identityToString(servletContext) + " size = " + requestListeners.size());
      }
    } finally {
      sw.stop();
    }
  }

  private void invokeBeforeRequest(RequestListener requestListener, RebelServletContext servletContext) {
    if (logger.isTraceEnabled()) {
      logger.trace("RequestListener.beforeRequest for listener '" + MiscUtil.dumpToString(requestListener) + "' priority '" + requestListener.priority() + "'.");
    }
    try {
      requestListener.beforeRequest();
    } catch (Throwable t) {
      if (getListeners(servletContext).contains(requestListener)) {
        logger.errorToConsole("An error occured in a request listener while handling before request event", t);
      }
      else {
        logger.warn("An error occured in a request listener while handling before request event", t);
      }
    }
  }

  @Override
  public void fireRequestFinally(RebelServletContext servletContext) {
    StopWatch sw = PerfTimer.start("fireRequestFinally");
    try {
      List<RequestListener> requestListeners = getListeners(servletContext);
      // Same list and error handling as the before-request event, so listeners see both events in
      // the same order.
      for (RequestListener requestListener: requestListeners) {
        invokeRequestFinally(requestListener, servletContext);
      }
      if (logger.isTraceEnabled()) {
        logger.trace("Request finally listeners done, on " + MiscUtil.identityToString(servletContext) + " size = " + requestListeners.size());
      }
    } finally {
      sw.stop();
    }
  }

  private void invokeRequestFinally(RequestListener requestListener, RebelServletContext servletContext) {
    if (logger.isTraceEnabled()) {
      logger.trace("RequestListener.requestFinally for listener '" + MiscUtil.dumpToString(requestListener) + "' priority '" + requestListener.priority() + "'.");
    }
    try {
      requestListener.requestFinally();
    } catch (Throwable t) {
      if (getListeners(servletContext).contains(requestListener)) {
        logger.errorToConsole("An error occured in a request listener while handling request finally event", t);
      }
      else {
        logger.warn("An error occured in a request listener while handling request finally event", t);
      }
    }
  }

  @Override
  public synchronized void addRequestListener(RequestListener listener) {
    // Clearing first forces the next fire to rebuild; a fire already iterating keeps the list it
    // holds.
    listenerCache.clear();
    // No duplicate check: adding the same listener twice makes it receive each event twice.
    globalListeners.add(listener);
    if (logger.isInfoEnabled()) {
      logger.info("Added global request listener " + MiscUtil.dumpToString(listener));
    }
  }

  @Override
  public synchronized void addRequestListener(RebelServletContext servletContext, RequestListener listener) {
    listenerCache.clear();
    // Unwrapping keys the map by the underlying context, so a facade and the context it wraps
    // share one listener list.
    servletContext = FacadeUnwrapper.unwrapFacade(servletContext);
    List<RequestListener> listeners = contextListeners.get(servletContext);
    if (listeners == null) {
      listeners = new ArrayList<RequestListener>();
      contextListeners.put(servletContext, listeners);
    }
    listeners.add(listener);
    if (logger.isInfoEnabled()) {
      logger.info("Added request listener " + MiscUtil.dumpToString(listener) + " for servlet context " + MiscUtil.identityToString(servletContext));
    }
  }

  @Override
  public synchronized void removeRequestListener(RebelServletContext servletContext, RequestListener listener) {
    listenerCache.clear();
    servletContext = FacadeUnwrapper.unwrapFacade(servletContext);
    List<RequestListener> listeners = contextListeners.get(servletContext);

    boolean listenerUnregistered = false;

    if (listeners != null) {
      // List.remove drops only the first occurrence, so a listener added twice to this context
      // remains once.
      if (listeners.remove(listener)) {
        listenerUnregistered = true;
      }
    }

    if (logger.isInfoEnabled()) {
      if (listenerUnregistered) {
        logger.info("Removed request listener " + MiscUtil.dumpToString(listener) + " from servlet context " + MiscUtil.identityToString(servletContext));
      } else {
        logger.info("Servlet context " + MiscUtil.identityToString(servletContext) + " didn't contain request listener " + MiscUtil.dumpToString(listener));
      }
    }
  }

  @Override
  public synchronized void removeRequestListener(RequestListener listener) {
    boolean listenerUnregistered = false;
    listenerCache.clear();
    // Removes one occurrence from the global list, then one from each context's list below; lists
    // left empty stay in the map.
    if (globalListeners.remove(listener)) {
      listenerUnregistered = true;
      if (logger.isInfoEnabled()) {
        logger.info("Removed global request listener " + MiscUtil.dumpToString(listener));
      }
    }

    Iterator<Map.Entry<RebelServletContext, List<RequestListener>>> i = contextListeners.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry<RebelServletContext, List<RequestListener>> entry = i.next();
      RebelServletContext context = entry.getKey();
      List<RequestListener> listeners = entry.getValue();

      if (listeners.remove(listener)) {
        if (logger.isInfoEnabled()) {
          logger.info("Removed request listener " + MiscUtil.dumpToString(listener) + " of servlet context " + MiscUtil.identityToString(context));
        }
        listenerUnregistered = true;
      }
    }

    if (!listenerUnregistered) {
      if (logger.isInfoEnabled()) {
        logger.info("Cannot remove unknown request listener " + MiscUtil.dumpToString(listener));
      }
    }
  }

  /**
   * Static entry point that locks the instance from RequestIntegrationFactory. The cast requires
   * that instance to be this class. The context is unwrapped, as on registration.
   */
  public static void unregisterServletContext(RebelServletContext servletContext) {
    SDKRequestIntegrationImpl ri = (SDKRequestIntegrationImpl) RequestIntegrationFactory.getInstance();
    servletContext = FacadeUnwrapper.unwrapFacade(servletContext);
    // Locking the instance matches the synchronized instance methods, so this cannot interleave
    // with registration or list building.
    synchronized (ri) {
      ri.listenerCache.clear();

      // Dropping the whole entry removes all of this context's listeners at once; the loop below
      // only logs them.
      List<RequestListener> removed = ri.contextListeners.remove(servletContext);

      if (removed != null) {
        Iterator<RequestListener> i = removed.iterator();
        while (i.hasNext()) {
          RequestListener requestListener = i.next();
          logger.info("Removed request listener " + MiscUtil.dumpToString(requestListener) + " of servlet context " + MiscUtil.identityToString(servletContext) + " on ServletContext close");
        }
      }
    }
  }

  /**
   * A context with no listeners of its own still gets a list holding the global listeners, and
   * that list is cached too, possibly empty.
   */
  private synchronized List<RequestListener> getListeners(RebelServletContext servletContext) {
    List<RequestListener> listeners = listenerCache.get(servletContext);

    if (listeners == null) {
      // Unwrapped only to build the list: the cache is keyed by the context as passed.
      listeners = buildListenerList(FacadeUnwrapper.unwrapFacade(servletContext));
      listenerCache.put(servletContext, listeners);
    }

    return listeners;
  }

  private synchronized List<RequestListener> buildListenerList(RebelServletContext servletContext) {
      List<RequestListener> listeners = contextListeners.get(servletContext);
      if (listeners == null) {
        listeners = Collections.emptyList();
      }

      // Sized for both sources so the two addAll calls never need to grow the list.
      List<RequestListener> allListeners = new ArrayList<RequestListener>(listeners.size() + globalListeners.size());
      allListeners.addAll(listeners); // context listeners first
      allListeners.addAll(globalListeners); // then global listeners

      // Collections.sort is stable, so among listeners the comparator ranks equal, context
      // listeners stay ahead of global ones and each keeps its registration order.
      Collections.sort(allListeners, listenerComparator); // sorted

      return allListeners;
  }

  /**
   * Static, so all instances share one comparator; it is set at class initialization, before any
   * instance can build a list.
   */
  private static Comparator<RequestListener> listenerComparator = new ListenerPriorityComparator();

}
