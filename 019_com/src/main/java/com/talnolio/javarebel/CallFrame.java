/*
 * Immutable node in a linked chain of call frames. Each frame holds a receiver object or an owner
 * name, a name, optional arguments, a link to its parent and its depth in the chain.
 */
package com.talnolio.javarebel;

public class CallFrame {
  
  private final Object receiver;
  private final String owner;
  private final String name;
  private final Object[] arguments;
  private final CallFrame parent;
  private final int depth;
    
  /**
   * Receiver-based frame with no owner; the arguments field stays null.
   */
  public CallFrame(Object receiver, String name, CallFrame parent) {
    this (receiver, null, name, null, parent);
  }

  public CallFrame(Object receiver, String name, Object[] arguments, CallFrame parent) {
    this(receiver, null, name, arguments, parent);
  }  
  
  public CallFrame(String owner, String name, Object[] arguments, CallFrame parent) {
    this(null, owner, name, arguments, parent);
  }
  
  /**
   * Depth counts ancestors: a root frame is 0 and its child is 1. It is computed once from the
   * parent's stored depth, not by walking the chain.
   */
  private CallFrame(Object receiver, String owner, String name, Object[] arguments, CallFrame parent) {
    this.receiver = receiver;
    this.owner = owner;
    this.name = name;
    this.arguments = arguments;
    this.parent = parent;
    if (parent == null) {
      this.depth = 0;
    } else {
      this.depth = parent.depth + 1;
    }
  }
  
  public Object getReceiver() {
    return receiver;
  }

  public String getOwner() {
    return owner;
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * Returns the frame's own array, not a copy, so changes made by a caller are visible through the
   * frame.
   */
  public Object[] getArguments() {
    return arguments;
  }
 
  public CallFrame getParent() {
    return parent;
  }
  
  public int getDepth() {
    return depth;
  }

}
