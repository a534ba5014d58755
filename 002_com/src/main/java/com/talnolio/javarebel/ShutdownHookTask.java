/*
 * Shutdown hook body that interrupts the post thread and waits up to 10000 ms for it to drain the
 * queue, logging an error if the hook itself is interrupted while waiting.
 */
package com.talnolio.javarebel;

class ShutdownHookTask implements Runnable {
  final IdeNotificationSender owner;

  ShutdownHookTask(IdeNotificationSender owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.postCycleThread != null) {
      try {
        owner.postCycleThread.interrupt();
        // If the drain takes longer than the wait, the JVM may exit with requests still unsent.
        owner.postCycleThread.join(10000);
      } catch (InterruptedException e) {
        IdeNotificationSender.logger.error("Thread rebel-IDENotificationsImpl-PostCycle {} joining thread rebel-IDENotificationsImpl-ShutdownHook {}",
          owner.postCycleThread, this);
      }
    }
  }
}
