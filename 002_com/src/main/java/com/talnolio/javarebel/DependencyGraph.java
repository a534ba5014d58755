package com.talnolio.javarebel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Implements a directed graph of dependencies.
 */
public class DependencyGraph<T> {

	private Map<T, Set<T>> edges = new HashMap<T, Set<T>>();
	private Set<T> nodes = new HashSet<T>();

	/**
	 * Adds a single node to the graph without any dependencies.
	 */
	public void addNode(T node) {
		if (node == null) {
			throw new IllegalArgumentException("node cannot be null");
		}
		nodes.add(node);
	}

	/**
	 * Adds a directed edge from one node to another. The edge represents that dependency.
	 * 
	 * @throws IllegalArgumentException
	 *             If either argument is null.
	 */
	public void addEdge(T from, T to) {
		if (from == null || to == null) {
			throw new IllegalArgumentException("from and to cannot be null");
		}
		Set<T> targets = edges.get(from);
		if (targets == null) {
			targets = new HashSet<T>();
			edges.put(from, targets);
		}
		targets.add(to);
		nodes.add(from);
		nodes.add(to);
	}

	/**
	 * Sorts the nodes so that the source of every edge comes before its target.
	 * Nodes that are part of a cycle are left out of the result.
	 */
	public List<T> topologicalSort() {
		// This is Kahn's algorithm. Ready nodes come out in HashSet order, so the result is not
		// stable between runs. For example, a->b, b->c gives [a, b, c], while a->b, b->a gives [].
		List<T> l = new ArrayList<T>();
		Queue<T> s = new ArrayDeque<T>(nodes);
		// This holds the initial set of nodes with no incomming edges.
		for (Set<T> ts : edges.values()) {
			// A self-loop also removes its own node here, so that node never becomes ready.
			s.removeAll(ts);
		}
		// Maps each target to the sources still pointing at it; a node becomes ready once its set
		// is empty.
		Map<T, Set<T>> reverseEdges = new HashMap<T, Set<T>>();

		for (Map.Entry<T, Set<T>> e : edges.entrySet()) {
			T key = e.getKey();
			Set<T> ts = e.getValue();
			for (T k : ts) {
				Set<T> values = reverseEdges.get(k);
				if (values == null) {
					values = new HashSet<T>();
					reverseEdges.put(k, values);
				}
				values.add(key);
			}
		}

		while (!s.isEmpty()) {
			T n = s.remove();
			l.add(n);
			Set<T> edgesFromN = edges.get(n);
			// If there are no edges from this node, continue.
			if (edgesFromN == null) {
				continue;
			}
			for (T m : edgesFromN) {
				// Never null: m is an edge target, so it has an entry.
				Set<T> mRevEdges = reverseEdges.get(m);
				// Each source appears once in the set, so this is true once per edge.
				if (mRevEdges.remove(n)) {
					// edge removed
					if (mRevEdges.isEmpty()) {
						s.add(m);
					}
				}
			}
		}
		return l;
	}
}
