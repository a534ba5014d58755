/*
 * Orders listeners by the declaration order of their priority constants, earlier constants first.
 */
package org.zeroturnaround.javarebel.service;

import java.util.Comparator;

class ListenerPriorityComparator implements Comparator<ServiceRequestListener> {

  public int compare(ServiceRequestListener o1, ServiceRequestListener o2) {
    return o1.priority().compareTo(o2.priority());
  }

}
