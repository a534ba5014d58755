/*
 * Drains the owner's write queue on its own thread, blocking on take and flushing each key in
 * turn; an interrupt ends the loop and restores the thread's interrupt flag.
 */
package com.talnolio.reload;

class CacheWriter implements Runnable {

    final ClassCache owner;

    CacheWriter(ClassCache owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            while (true) {
                owner.flushEntry(owner.writeQueue.take());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
