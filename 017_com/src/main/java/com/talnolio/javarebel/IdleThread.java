package com.talnolio.javarebel;

/**
 * Thread which does nothing.
 * 
 *
 */
final class IdleThread extends Thread{

  IdleThread(String name) {
    super(name);
  }

  /**
   * Returns at once, so the thread ends as soon as it starts.
   */
  public void run(){}
}
