/*
 * Holds a directed graph of non-null values and orders it with Kahn's algorithm: addNode and
 * addEdge fill the node set and the adjacency map, then topologicalSort starts from the nodes no
 * edge points to and releases each target once all of its sources have been emitted.
 */
package com.talnolio.javarebel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class DependencyGraph<T> {

  private Map<T, Set<T>> adjacency = new HashMap<T, Set<T>>();

  private Set<T> nodes = new HashSet<T>();

  public void addNode(T node) {
    if (node == null)
      throw new IllegalArgumentException("node cannot be null");
    nodes.add(node);
  }

  public void addEdge(T from, T to) {
    if (from == null || to == null)
      throw new IllegalArgumentException("from and to cannot be null");

    Set<T> tos = adjacency.get(from);
    if (tos == null) {
      tos = new HashSet<T>();
      adjacency.put(from, tos);
    }
    tos.add(to);

    nodes.add(from);
    nodes.add(to);
  }

  /**
   * Example: edges a->b, a->c, b->c give a starting queue [a]; emitting a empties b's incoming set
   * and leaves c with {b}; emitting b then releases c, so the result is [a, b, c]. Nodes on or
   * behind a cycle never reach an empty incoming set and are left out of the list.
   */
  public List<T> topologicalSort() {
    List<T> items = new ArrayList<T>();
    Queue<T> sorted = new ArrayDeque<T>(nodes);

    for (Set<T> destinations : adjacency.values()) {
      sorted.removeAll(destinations);
    }

    Map<T, Set<T>> incomingEdgesMap = new HashMap<T, Set<T>>();
    for (Map.Entry<T, Set<T>> entry : adjacency.entrySet()) {
      T nodeU = entry.getKey();
      for (T nodeV : entry.getValue()) {
        Set<T> incoming = incomingEdgesMap.get(nodeV);
        if (incoming == null) {
          incoming = new HashSet<T>();
          incomingEdgesMap.put(nodeV, incoming);
        }
        incoming.add(nodeU);
      }
    }

    while (!sorted.isEmpty()) {
      T nodeU = sorted.remove();
      items.add(nodeU);

      Set<T> outgoingEdges = adjacency.get(nodeU);
      if (outgoingEdges != null) {
        for (T nodeV : outgoingEdges) {
          Set<T> incoming = incomingEdgesMap.get(nodeV);
          if (incoming.remove(nodeU)) {
            if (incoming.isEmpty())
              sorted.add(nodeV);
          }
        }
      }
    }

    return items;
  }

}
