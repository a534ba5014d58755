/*
 * Thread that closes its owning ErrorNotifier when it runs.
 */
package com.talnolio.javarebel;

class ShutdownThread extends Thread {

  final ErrorNotifier owner;

  ShutdownThread(ErrorNotifier owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.close();
  }

}
