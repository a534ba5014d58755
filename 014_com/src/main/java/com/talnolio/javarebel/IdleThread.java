/*
 * Named thread whose run method returns at once without doing any work.
 */
package com.talnolio.javarebel;

final class IdleThread extends Thread {

  IdleThread(String name) {
    super(name);
  }

  @Override
  public void run() {
    // Doing nothing
  }
}
