package org.zeroturnaround.common.xml.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds nodes in a DOM tree.
 */
public class DomSearcher {

  /**
   * @return the descendants of the node that the predicate accepts, in document order.
   */
  public static List<Node> findRecursively(Node node, DomNamePredicate predicate) {
    List<Node> result = new ArrayList<Node>();
    collect(node, predicate, result);
    return result;
  }

  private static void collect(Node node, DomNamePredicate predicate, List<Node> result) {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (predicate.matches(child))
        result.add(child);
      collect(child, predicate, result);
    }
  }
}
