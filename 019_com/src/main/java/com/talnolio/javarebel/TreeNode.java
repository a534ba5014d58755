package com.talnolio.javarebel;

import java.util.Map;

/**
 * This is the actual Node for the red black balanced tree.
 * Every element is a pair of some key with
 * its value.
 */
final class TreeNode implements NodeEntry, Map.Entry {

  /*
  **********************************************************************
  *                   I N S T A N C E   V A R I A B L E S         ******
  **********************************************************************
  */
  private Comparable[] keys;
  /**
   * Each node lives in two red-black trees at once: slot 0 orders by key and slot 1 by value.
   * Every link and colour array is indexed by that tree number, and keys[0] is the key while
   * keys[1] is the value.
   */
  private TreeNode left[];
  private TreeNode right[];
  private TreeNode parent[];
  private boolean red[];
  private int hash;
  private boolean hashed;

  /**
   * Both colours start red, as red-black insertion expects of a new node. Null key or value is not
   * checked here, but equals() and hashCode() dereference both.
   */
  TreeNode(Comparable key, Comparable value) {
    keys = new Comparable[] { key, value };
    left = new TreeNode[] { null, null };
    right = new TreeNode[] { null, null };
    parent = new TreeNode[] { null, null };
    red = new boolean[] { true, true };
    hashed = false;
  }

  private Comparable keyAt(int i) {
    return keys[i];
  }

  private void setLeft(TreeNode n, int i) {
    left[i] = n;
  }

  private TreeNode getLeft(int i) {
    return left[i];
  }

  private void setRight(TreeNode n, int i) {
    right[i] = n;
  }

  private TreeNode getRight(int i) {
    return right[i];
  }

  private void setParent(TreeNode n, int i) {
    parent[i] = n;
  }

  private TreeNode getParent(int i) {
    return parent[i];
  }

  /**
   * Precondition: sn must be a different node. With sn == this, the three XORs leave the slot
   * false, turning the node black.
   */
  private void swapColor(TreeNode sn, int i) {
    // Swap colors using XOR
    red[i] = red[i] ^ sn.red[i];
    sn.red[i] = red[i] ^ sn.red[i];
    red[i] = red[i] ^ sn.red[i];
  }

  private boolean isRed(int i) {
    return red[i];
  }

  private boolean isBlack(int i) {
    return !red[i];
  }

  private void setRed(int i) {
    red[i] = true;
  }

  private void setBlack(int i) {
    red[i] = false;
  }

  private void copyColor(TreeNode sn, int i) {
    red[i] = sn.red[i];
  }

  /*
  **********************************************************************
  *                             P U B L I C                    ******
  **********************************************************************
  */

  /**
   * Implementation of the <code>Map.Entry.getKey</code>.
   * Get the key of the node.
   */
  public Object getKey() {
    return keys[0];
  }


  /**
   * Implementation of the <code>Map.Entry.getValue</code>.
   * Get the value of the node.
   */
  public Object getValue() {
    return keys[1];
  }

  /**
   * Implementation of the <code>Map.Entry.setValue</code>, this
   * opperation is not supported.
   *
   * @throws UnsupportedOperationException always
   * @see java.util.Map.Entry
   */
  public Object setValue(Object value) throws UnsupportedOperationException {
    // The value is also the ordering key of tree 1, so changing it in place would leave that tree
    // out of order.
    throw new UnsupportedOperationException("Map.Entry.setValue is not supported");
  }

  /**
   * Implementation of the <code>Map.Entry.equals</code>.
   * The method compares one entry of the tree with another
   * comparing both keys and values.
   *
   * @see java.util.Map.Entry
   */
  public boolean equals(Object value) {
    if (this == value) {
      return true;
    }
    if (!(value instanceof Map.Entry)) {
      return false;
    }
    Map.Entry e = (Map.Entry) value;
    // Accepts any Map.Entry and compares with equals(), not compareTo(). A null key or value here
    // throws NullPointerException.
    return (keys[0].equals(e.getKey())) &&
            (keys[1].equals(e.getValue()));
  }

  /**
   * Implementation of the <code>Map.Entry.hashCode</code>.
   * Create a hash code from this entry.
   */
  public int hashCode() {
    // Cached on first use. This is valid because keys is never reassigned and setValue() throws.
    // The separate flag lets a hash of 0 be cached too.
    if (!hashed) {
      hash = keys[0].hashCode() ^ keys[1].hashCode();
      hashed = true;
    }
    return hash;
  }

  /*
  **********************************************************************
  *                   S T A T I C      M E T H O D S            ******
  **********************************************************************
  */
  /**
   * Get the key at a tree node.
   */
  static Comparable keyOfNode(TreeNode n, int d) {
    // These static accessors expose private per-tree state. d must be 0 or 1, and any other value
    // throws ArrayIndexOutOfBoundsException.
    return n.keyAt(d);
  }

  /**
   * Get the left child of a node.
   */
  static TreeNode leftOfNode(TreeNode n, int d) {
    return n.getLeft(d);
  }

  /**
   * Get the right child of a node/
   */
  static TreeNode rightOfNode(TreeNode n, int d) {
    return n.getRight(d);
  }

  /**
   * Get the parent of this node.
   */
  static TreeNode parentOfNode(TreeNode n, int d) {
    return n.getParent(d);
  }

  /**
   * Sets the colour of a node to the color red.
   */
  static void setRedOfNode(TreeNode n, int d) {
    n.setRed(d);
  }

  /**
   * Copy the color of the specified node 'cn' to this node.
   */
  static void copyColorOfNode(TreeNode n, TreeNode cn, int d) {
    n.copyColor(cn, d);
  }

  /**
   * Returns true if this node is black.
   */
  static boolean isBlackOfNode(TreeNode n, int d) {
    return n.isBlack(d);
  }

  /**
   * Returns true if this node is red.
   */
  static boolean isRedOfNode(TreeNode n, int d) {
    return n.isRed(d);
  }

  /**
   * Sets the colour of <i>this</i> node to the color black.
   */
  static void setBlackOfNode(TreeNode n, int d) {
    n.setBlack(d);
  }

  /**
   * Sets the right child of <code>in</code> to <code>n</code>.
   */
  static void setRightOfNode(TreeNode in, TreeNode n, int d) {
    in.setRight(n, d);
  }

  /**
   * Sets the parent of <code>in</code> to <code>n</code>.
   */
  static void setParentOfNode(TreeNode in, TreeNode n, int d) {
    in.setParent(n, d);
  }

  /**
   * Sets the left child of <code>in</code> to <code>n</code>.
   */
  static void setLeftOfNode(TreeNode in, TreeNode n, int d) {
    in.setLeft(n, d);
  }

  /**
   * Swap the color of this node with the color of the specified node.
   */
  static void swapColorOfNode(TreeNode in, TreeNode n, int d) {
    in.swapColor(n, d);
  }
}
