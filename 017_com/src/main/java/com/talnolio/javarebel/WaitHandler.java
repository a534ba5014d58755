package com.talnolio.javarebel;

/**
 * A WaitNode calls tryPark before blocking, and park once it is signalled.
 */
public interface WaitHandler {

  /**
   * try optimized parking
   *
   * @param waitNode to be used for parking
   * @return true if the node needs no further waiting
   */
  public boolean tryPark(WaitNode waitNode);

  /**
   * called when the node is signalled
   *
   * @param waitNode the signalled node
   */
  public void park(WaitNode waitNode);

}
