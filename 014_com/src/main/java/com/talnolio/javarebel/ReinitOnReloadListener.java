/*
 * Calls reinitClass on its reloader whenever an event of any type arrives for a class whose name
 * equals className exactly, and reports the highest int value as its priority.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ReinitOnReloadListener implements ClassEventListener {

    final String className;

    final AbstractReloader reloader;

    ReinitOnReloadListener(AbstractReloader reloader, String className) {
        this.reloader = reloader;
        this.className = className;
    }

    public void onClassEvent(int eventType, Class<?> loadedClass) {
        if (loadedClass.getName().equals(className)) {
            reloader.reinitClass(loadedClass);
        }
    }

    public int priority() {
        return Integer.MAX_VALUE;
    }
}
