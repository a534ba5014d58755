/*
 * Tree of named timing counters, where each node holds an invocation count, total nanoseconds and
 * children keyed by name. report flattens the tree into per-name totals of self time, sorts them
 * by time in descending order and prints each one; the totals have no children, so each prints as
 * one line. formatTree prints a node and then its children recursively, also sorted by time.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

final class StatsNode {
  public final String name;
  public AtomicLong invocations = new AtomicLong();
  public AtomicLong timeNanos = new AtomicLong();

  /**
   * Initial capacity 1 and concurrency level 1 size the map for a node with few children.
   */
  final ConcurrentMap<String, StatsNode> children = new ConcurrentHashMap<String, StatsNode>(1, 0.75F, 1);
  static { new ConcurrentHashMap<String, String>().put("", "");
    
    try
    {
      Class.forName("java.util.concurrent.locks.LockSupport");
    } catch (ClassNotFoundException e) {
      // only loaded eagerly, absence is ignored
    }
  }
  

  public StatsNode(String name)
  {
    this.name = name;
  }
  
  public void accumulateInto(Map<String, StatsNode> res) {
    // Children are accumulated first, depth first. Self time is the node's time minus its direct
    // children's time, e.g. a node with 10 ms whose children total 7 ms adds 3 ms under its name.
    long childTime = 0L; for (StatsNode child : this.children.values()) {
      childTime += child.timeNanos.get();
      child.accumulateInto(res);
    }
    // Nodes with the same name anywhere in the tree merge into one entry that sums their
    // invocations and self time.
    StatsNode acc = res.get(this.name);
    if (acc == null) {
      acc = new StatsNode(this.name);
      res.put(this.name, acc);
    }
    acc.invocations.addAndGet(this.invocations.get());
    acc.timeNanos.addAndGet(this.timeNanos.get() - childTime);
  }
  
  public String report() {
    StringBuilder res = new StringBuilder();
    Map<String, StatsNode> acc = new HashMap();
    accumulateInto(acc);
    List<StatsNode> totals = new ArrayList(acc.values());
    Collections.sort(totals, new ChildTimeComparator(this));
    for (StatsNode n : totals) {
      res.append(n.formatTree(0));
    }
    return res.toString();
  }
  
  public String formatTree(int level)
  {
    StringBuilder res = new StringBuilder();
    // Time is printed in milliseconds, nanoseconds divided by 1e6, so 2500000 ns prints as 2.5ms.
    res.append(com.talnolio.javarebel.PerfTimer.indent(level)).append(this.name).append(": invs = ")
      .append(this.invocations).append(", time = ").append(this.timeNanos.get() / 1E06).append("ms")
      .append(System.lineSeparator());
    
    List<StatsNode> children = new ArrayList(this.children.values());
    Collections.sort(children, new ChildTimeComparatorAlt(this));
    
    // Once level exceeds 200, that is from 201, reached after 67 nesting steps of 3, a node with
    // children prints a skip line instead of recursing, which caps the recursion depth.
    if (level > 200) {
      if (children.size() > 0) {
        res.append(com.talnolio.javarebel.PerfTimer.indent(level)).append("skip children")
          .append(System.lineSeparator());
        return res.toString();
      }
    }
    else {
      for (StatsNode child : children) {
        res.append(child.formatTree(level + 3));
      }
    }
    return res.toString();
  }
}
