/*
 * A node in a call tree of timed scopes: each profile holds an invocation count, a total time and
 * its children keyed by name. report prints the subtree depth first with children sorted by
 * descending total time, while flatReport first merges the whole tree by name into fresh profiles
 * holding self time and then prints those, sorted the same way.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class MethodProfile {

  private final Map children;

  public final String name;

  public int invocations = 0;

  public long totalTime = 0;

  public MethodProfile(String name) {
    // Sized for one entry with a concurrency-level hint of one, since most nodes have few
    // children.
    children = new ConcurrentHashMap(1, 0.75f, 1);
    this.name = name;
  }

  /**
   * Collects the total method timings into the specified <code>map</code>.
   */
  public void collectInto(Map map) {
    // Self time is the node's total minus its direct children's totals; a node with total 10 and
    // children of 3 and 4 adds 3 to its merged entry, and entries sharing a name anywhere in the
    // tree are summed into one line.
    long childTime = 0;
    for(Iterator i = children.values().iterator(); i.hasNext();) {
      MethodProfile child = (MethodProfile)i.next();
      childTime += child.totalTime;
      child.collectInto(map);
    }

    MethodProfile totalProfile = (MethodProfile)map.get(name);
    if(totalProfile == null) {
      totalProfile = new MethodProfile(name);
      map.put(name, totalProfile);
    }

    totalProfile.invocations += invocations;
    totalProfile.totalTime += (totalTime - childTime);
  }

  /**
   * Generates a flat report of the collected time so far.
   */
  public String flatReport() {
    StringBuffer buffer = new StringBuffer();

    //Collect the totals. Users see the methods as flat structure.
    Map total = new HashMap();
    collectInto(total);

    List sorted = new ArrayList(total.values());
    Collections.sort(sorted, new MethodTimeComparator(this));

    for(Iterator i = sorted.iterator(); i.hasNext();) {
      MethodProfile profile = (MethodProfile)i.next();
      buffer.append(profile.report(0));
    }

    return buffer.toString();
  }

  /**
   * Generates a report of the collected time so far.
   */
  public String report(int indent) {
    StringBuffer buffer = new StringBuffer();
    // totalTime holds nanoseconds, so dividing by 1,000,000 prints milliseconds with a fraction.
    buffer.append(PerfTimer.indent(indent) + name + ": invs = " + invocations + ", time = " + (totalTime / 1000000.));
    buffer.append(System.lineSeparator());
    List sorted = new ArrayList(children.values());
    Collections.sort(sorted, new FlatTimeComparator(this));

    for(Iterator i = sorted.iterator(); i.hasNext();) {
      MethodProfile profile = (MethodProfile)i.next();
      buffer.append(profile.report(indent + 3));
    }

    return buffer.toString();
  }

  static Map childrenOf(MethodProfile profile) {
    return profile.children;
  }

}
