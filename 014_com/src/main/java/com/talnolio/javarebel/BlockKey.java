/*
 * Pairs a reload dispatcher with one of its listener entries and compares both parts by identity;
 * BlockingState uses it to find the block a listener set. Hash example: part hashes 3 and 5 give
 * 3*7+5 = 26.
 */
package com.talnolio.javarebel;

class BlockKey {

  private final ClassReloadDispatcher reload;
  private final ListenerEntry listener;

  BlockKey(ClassReloadDispatcher reload, ListenerEntry listener) {
    this.reload = reload;
    this.listener = listener;
  }

  @Override
  public int hashCode() {
    return reload.hashCode() * 7 + listener.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof BlockKey) {
      BlockKey b = (BlockKey) other;
      return b.reload == reload && b.listener == listener;
    }
    return false;
  }

  @Override
  public String toString() {
    return "BK[" + RebelUtils.identityToString(reload) + "," + RebelUtils.identityToString(listener) + "]";
  }

}
