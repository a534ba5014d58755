/*
 * Forwards stop calls to the service it was constructed with.
 */
package com.talnolio.javarebel;

final class Stopper {
    private final StoppableService target;

    Stopper(StoppableService target) {
        this.target = target;
    }

    public final void stop() {
        target.stop();
    }
}
