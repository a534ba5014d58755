/*
 * Orders request listeners by comparing their priority values; the Object overload casts both
 * arguments, so a non-listener argument throws ClassCastException.
 */
package org.zeroturnaround.javarebel.service;

import java.util.Comparator;

class ServiceRequestIntegrationImpl$ListenerPriorityComparator implements Comparator {

	public int compare(ServiceRequestListener listener, ServiceRequestListener other) {
		return listener.priority().compareTo(other.priority());
	}

	public int compare(Object o, Object other) {
		return compare((ServiceRequestListener) o, (ServiceRequestListener) other);
	}

}
