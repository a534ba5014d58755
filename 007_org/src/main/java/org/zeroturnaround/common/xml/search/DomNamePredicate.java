package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

/**
 * Accepts the DOM elements of the given name.
 */
public class DomNamePredicate {

  private final String name;

  public DomNamePredicate(String name) {
    this.name = name;
  }

  public boolean matches(Node node) {
    return node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName());
  }
}
