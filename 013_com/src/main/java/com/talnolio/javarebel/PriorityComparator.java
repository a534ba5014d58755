/*
 * Orders ProxyInfo objects by descending priority: priorities 5 and 2 give -1, putting 5 first;
 * equal priorities give 0.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class PriorityComparator implements Comparator {
	
	private final StatsReporter owner;

  PriorityComparator(StatsReporter owner) {
		this.owner = owner;
	}

  public int compare(Object o1, Object o2) {
      ProxyInfo g1 = (ProxyInfo) o1;
      ProxyInfo g2 = (ProxyInfo) o2;
      
      if(g1.priority > g2.priority) return -1;
      if(g2.priority > g1.priority) return 1;
      return 0;
  }
}
