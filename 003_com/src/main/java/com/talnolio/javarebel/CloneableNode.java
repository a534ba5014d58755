package com.talnolio.javarebel;

/**
 * Class <code>CloneableNode</code> adds cloninng functionality to <code>Node</code>
 *
 */
public class CloneableNode extends Node {

  /**
   * Clone another node
   * @param node Node to clone
   */
  public CloneableNode(CloneableNode node) {
    super(node);
  }

  /** {@inheritDoc} */
  public Object clone() {
    // Returns a new instance built by the copy constructor rather than using Object.clone.
    return new CloneableNode(this);
  }
}
