/*
 * Asks the reloader to reinitialize every class it is notified about, whatever the event type, and
 * reports the priority given at construction.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReinitClassEventListener implements ClassEventListener {

    private final int priority;

    public ReinitClassEventListener(int priority) {
        this.priority = priority;
    }

    public void onClassEvent(int eventType, Class klass) {
        ReloaderFactory.getInstance().reinitClass(klass);
    }

    public int priority() {
        return priority;
    }
}
