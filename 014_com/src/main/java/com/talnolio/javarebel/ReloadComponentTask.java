/*
 * Runnable that re-runs initialisation of a reloadable instance against the supertypes of
 * validClass; SwingStateCopier runs it on the event dispatch thread.
 */
package com.talnolio.javarebel;

final class ReloadComponentTask implements Runnable {

    final Reloadable reloadable;
    final Class validClass;

    ReloadComponentTask(Reloadable reloadable, Class validClass) {
      this.reloadable = reloadable;
      this.validClass = validClass;
    }

    @Override
    public void run() {
      // The supertypes are computed when the task runs, on whichever thread runs it.
      ClassDefiner2.runInit(reloadable, CollectionUtil.supertypesOf(validClass));
    }
  }
