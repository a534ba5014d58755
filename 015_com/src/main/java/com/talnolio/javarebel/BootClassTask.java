/*
 * Runnable that transforms and writes one already loaded class; run hands the work to a
 * BootClassTaskAction and executes it through SecurityController.doWithoutSecurityManager.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

class BootClassTask implements Runnable {
    final BootClassWriter writer;
    final Class clazz;
    final String className;
	final ShutdownReporter owner;

    BootClassTask(ShutdownReporter owner, BootClassWriter writer, Class clazz, String className) {
		this.owner=owner;
        this.writer = writer;
        this.clazz = clazz;
        this.className = className;
    }

    @Override
    public void run() {
        SecurityController.doWithoutSecurityManager(new BootClassTaskAction(this));
    }

}
