package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One node of a call-profile tree. It counts invocations and accumulated time for one name and
 * keeps its child nodes in a map; dump renders the whole subtree as indented text, one line per
 * node.
 */
class CallProfileNode {

  public String name;
  public int invocations = 0;
  public long totalTime = 0;

  Map children = new HashMap();

  public CallProfileNode(String name) {
    this.name = name;
  }

  public String dump(int indentLevel) {
    StringBuffer sb = new StringBuffer();
    // Time is printed as totalTime divided by one million, so 2500000 prints as 2.5.
    sb.append(PerfTimer.indent(indentLevel) + name + ": invs = " + invocations + ", time = " + (totalTime / 1000000.));
    sb.append("\n");

    List nodes = new ArrayList(children.values());
    // Children are ordered by PriorityComparator, and each child is indented three more columns
    // than its parent.
    Collections.sort(nodes, new PriorityComparator(this));

    for (Iterator i = nodes.iterator(); i.hasNext();) {
      CallProfileNode node = (CallProfileNode) i.next();
      sb.append(node.dump(indentLevel + 3));
    }
    return sb.toString();
  }
}
