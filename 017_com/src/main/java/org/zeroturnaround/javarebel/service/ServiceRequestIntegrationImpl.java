/*
 * Keeps a registry of request listeners and calls each of them before a request and in its finally
 * phase, in priority order. Add and remove change the registration list under the instance lock
 * and drop a cached sorted copy. The fire methods ask getOrderedListeners for that copy, which is
 * rebuilt and sorted only when it has been dropped. A throw from one listener is logged and does
 * not stop the listeners after it.
 */
package org.zeroturnaround.javarebel.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Implementation of {@link ServiceRequestIntegration}
 * 
 */
public class ServiceRequestIntegrationImpl implements ServiceRequestIntegration {
	
	private static final Logger log = LoggerFactory.getLogger("ServiceRequestIntegration");
	
	/**
	 * Registration order, changed only while holding the lock on this instance.
	 */
	private final List listeners = new ArrayList();
	/**
	 * Sorted copy of listeners, or null when it must be rebuilt; once built it is never changed,
	 * only replaced.
	 */
	private List orderedListeners;
	
	private static final ServiceRequestIntegrationImpl$ListenerPriorityComparator LISTENER_PRIORITY_COMPARATOR = new ServiceRequestIntegrationImpl$ListenerPriorityComparator();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zeroturnaround.javarebel.service.ServiceRequestIntegration#fireBeforeRequest()
	 */
	public void fireBeforeRequest() {
		// The loop walks the list it got at the start, so a listener added or removed meanwhile
		// only affects the next fire.
		for (ServiceRequestListener listener : (List<ServiceRequestListener>) getOrderedListeners()) {
			if (log.isTraceEnabled())
				log.trace("ServiceRequestListener.beforeRequest for listener '" + MiscUtil.dumpToString(listener) + " with priority '"
						+ listener.priority() + "'");
			// Throwable is caught, so even an Error from one listener is logged and the remaining
			// listeners still run.
			try {
				listener.beforeRequest();
			}
			catch (Throwable e) {
				log.errorEcho("An error occured in a service request listener'" + MiscUtil.dumpToString(listener) + "' with priority '"
						+ listener.priority() + "' while handling before request event", e);
			}
		}
		if (log.isTraceEnabled())
			log.trace("Before request listeners done");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zeroturnaround.javarebel.service.ServiceRequestIntegration#fireRequestFinally()
	 */
	public void fireRequestFinally() {
		for (ServiceRequestListener listener : (List<ServiceRequestListener>) getOrderedListeners()) {
			if (log.isTraceEnabled())
				log.trace("ServiceRequestListener.requestFinally for listener '" + MiscUtil.dumpToString(listener) + "' with priority '"
						+ listener.priority() + "'");
			try {
				listener.requestFinally();
			}
			catch (Throwable e) {
				log.errorEcho("An error occured in a service request listener while handling finally request event", e);
			}
		}
		if (log.isTraceEnabled())
			log.trace("Finally request listeners done");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zeroturnaround.javarebel.service.ServiceRequestIntegration#addRequestListener(org.zeroturnaround.javarebel.service.ServiceRequestListener)
	 */
	public synchronized void addRequestListener(ServiceRequestListener listener) {
		// A null priority is rejected here because the comparator would fail on it later, during
		// sorting.
		if (listener.priority() == null)
			throw new RuntimeException("ServiceRequestListener '" + MiscUtil.dumpToString(listener) + "' priority value must not be null");
		synchronized (this) {
			listeners.add(listener);
			// Dropping the cache makes the next fire re-sort with the new listener included.
			orderedListeners = null;
		}
		if (log.isInfoEnabled())
			log.info("Added service request listener " + MiscUtil.dumpToString(listener));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.zeroturnaround.javarebel.service.ServiceRequestIntegration#removeRequestListener(org.zeroturnaround.javarebel.service.ServiceRequestListener)
	 */
	public void removeRequestListener(ServiceRequestListener listener) {
		boolean doRemove;
		synchronized (this) {
			// remove uses equals and removes one matching entry; the cache is dropped only if
			// something was actually removed.
			doRemove = listeners.remove(listener);
			if (doRemove) orderedListeners = null;
		}
		if (log.isInfoEnabled())
			if (doRemove)
				log.info("Removed service request listener " + MiscUtil.dumpToString(listener));
			else
				log.info("No service request listener " + MiscUtil.dumpToString(listener) + " found for removal");
	}

	/**
	 * Collections.sort is stable, so listeners with equal priority run in the order they were
	 * added; for example, two UNSPECIFIED listeners A then B stay A, B.
	 */
	private synchronized List getOrderedListeners() {
		if (orderedListeners == null) {
			orderedListeners = new ArrayList(listeners.size());
			orderedListeners.addAll(listeners);
			Collections.sort(orderedListeners, LISTENER_PRIORITY_COMPARATOR);
		}
		return orderedListeners;
	}
	
}
