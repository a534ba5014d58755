/*
 * Node of a per-call-path timing tree that holds a name, an invocation count, accumulated
 * nanoseconds and its children by name. treeReport prints the subtree depth first, with children
 * sorted by time in descending order and each level indented three more columns. flatReport merges
 * all nodes that share a name anywhere in the subtree, counting only each node's own time, and
 * prints the merged nodes sorted by time; they have no children, so each prints as one line.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PerfNode
{
  public final String name;
  public int invocations = 0;

  public long totalTime = 0L;

  /**
   * A concurrent map, because Profiler lets many threads add children under the shared root.
   */
  final Map<String, PerfNode> children = new ConcurrentHashMap<String, PerfNode>(1, 0.75F, 1);

  public PerfNode(String name) {
    this.name = name;
  }

  public void collectInto(Map<String, PerfNode> collected) {
    long childSum = 0L;
    Iterator i = this.children.values().iterator();
    while (i.hasNext()) {
      PerfNode child = (PerfNode)i.next();
      childSum += child.totalTime;
      child.collectInto(collected);
    }
    PerfNode cumulated = (PerfNode)collected.get(this.name);
    if (cumulated == null) {
      cumulated = new PerfNode(this.name);
      collected.put(this.name, cumulated);
    }
    cumulated.invocations += this.invocations;
    // Self time is this node's total minus its direct children's totals; a total of 10 ms with
    // children of 3 ms and 4 ms adds 3 ms under this name.
    cumulated.totalTime += this.totalTime - childSum;
  }

  public String flatReport() {
    StringBuffer sb = new StringBuffer();
    Map<String, PerfNode> total = new HashMap<String, PerfNode>();
    collectInto(total);
    List<PerfNode> totalValues = new ArrayList<PerfNode>(total.values());
    Collections.sort(totalValues, new FlatTimeComparator(this));
    for (PerfNode perfNode : totalValues) {
      sb.append(perfNode.treeReport(0));
    }
    return sb.toString();
  }

  public String treeReport(int indent) {
    StringBuffer sb = new StringBuffer();
    // totalTime is in nanoseconds, so dividing by 1000000.0 prints milliseconds.
    sb.append(Profiler.indentPattern(indent) + this.name + ": invs = " + this.invocations + ", time = " + this.totalTime / 1000000.0D);
    sb.append(Newlines.NEWLINE);

    List<PerfNode> childrenValues = new ArrayList<PerfNode>(this.children.values());
    Collections.sort(childrenValues, new TreeTimeComparator(this));
    for (PerfNode child : childrenValues) {
      sb.append(child.treeReport(indent + 3));
    }
    return sb.toString();
  }
}
