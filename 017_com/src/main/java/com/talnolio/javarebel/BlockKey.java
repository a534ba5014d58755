/*
 * Key that pairs a dispatcher with a listener entry, which BlockState uses to record which running
 * listener set a block. Equality compares both references with ==, so distinct objects never
 * match, however alike.
 */
package com.talnolio.javarebel;

class BlockKey {

  private final ClassEventDispatcher reload;
  private final ListenerEntry listener;

  BlockKey(ClassEventDispatcher reload, ListenerEntry listener) {
    this.reload = reload;
    this.listener = listener;
  }

  public int hashCode() {
    return reload.hashCode() * 7 + listener.hashCode();
  }

  public boolean equals(Object obj) {
    if (obj instanceof BlockKey) {
      BlockKey key = (BlockKey)obj;
      return key.reload == reload && key.listener == listener;
    }
    return false;
  }

  public String toString() {
    return "BK[" + RebelJarUtil.identityToString(reload) + "," + RebelJarUtil.identityToString(listener) + "]";
  }
  
}
