/*
 * Task that does nothing; startup warm-up hands one to a single-thread executor.
 */
package com.talnolio.javarebel;

final class NoopRunnable implements Runnable {
    @Override
    public void run() {

    }
}
