/*
 * Class reload listener that feeds RedeployThread. Each class event marks a reload as pending and
 * records the module that owns the class's loader, for the thread to drain on its next tick.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

class ModuleClassListener implements ClassEventListener {
    final RedeployThread redeployThread;

    ModuleClassListener(RedeployThread thread) {
        this.redeployThread = thread;
    }

    @Override // org.zeroturnaround.javarebel.ClassEventListener
    public void onClassEvent(int eventType, Class<?> klass) {
        // Set before the module lookup, so a reload is still reported when no module is found.
        this.redeployThread.reloadPending = true;
        String module = StatisticsCollectorFactory.getInstance().getModuleForClassloader(klass.getClassLoader());
        if (module != null) {
            // Locks the set the same way the thread does while draining it.
            synchronized (this.redeployThread.changedModules) {
                this.redeployThread.changedModules.add(module);
            }
        }
    }

    @Override // org.zeroturnaround.javarebel.ClassEventListener
    public int priority() {
        return 0;
    }
}
