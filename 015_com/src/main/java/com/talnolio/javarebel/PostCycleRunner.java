/*
 * Body of the notification thread. It sends queued notifications one after another until
 * interrupted, then restores the interrupt flag and exits.
 */
package com.talnolio.javarebel;

class PostCycleRunner implements Runnable {
    final IdeNotificationsImpl notifications;

    PostCycleRunner(IdeNotificationsImpl ide) {
        this.notifications = ide;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            while (true) {
                this.notifications.sendNextNotification();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
