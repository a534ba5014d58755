/*
 * Privileged action that forwards its task's writer, class and internal name to
 * ShutdownReporter.transformClass and always returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class BootClassTaskAction implements PrivilegedAction<Object> {
	final BootClassTask task;

	BootClassTaskAction(BootClassTask task) {
		this.task=task;
	}

	@Override
	public Object run() {
		ShutdownReporter.transformClass(task.writer, task.clazz, task.className);
		return null;
	}
}
