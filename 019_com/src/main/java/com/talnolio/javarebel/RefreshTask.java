/*
 * Runnable that refreshes one reloadable instance against the class that ClassResolver.resolve
 * returns for its stored class; ComponentReloader runs it on the event dispatch thread.
 */
package com.talnolio.javarebel;

final class RefreshTask implements Runnable {
    final Reloadable robj;
    final Class componentClass;

    RefreshTask(Reloadable robj, Class componentClass) {
        this.robj = robj;
        this.componentClass = componentClass;
    }

    @Override
    public void run() {
        ClassDefiner.refreshInstance(robj, ClassResolver.resolve(componentClass));
    }
}
