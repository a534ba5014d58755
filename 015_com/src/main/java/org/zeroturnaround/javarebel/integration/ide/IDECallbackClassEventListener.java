/*
 * Turns any class event, whatever its type or class, into at most one reload-callback notification
 * per ten-second window.
 */
package org.zeroturnaround.javarebel.integration.ide;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;

/**
 * Notifies IDE about reloads in reasonable chunks
 */
public class IDECallbackClassEventListener implements ClassEventListener {

	private final static long NOTIFY_EVERY_MILLIS = 10000L;
	private volatile long previousCheck;

	public IDECallbackClassEventListener() {
	}


	@Override
	public void onClassEvent(int eventType, Class<?> klass) {
		long now = System.currentTimeMillis();
		// previousCheck starts at 0, so the first event always notifies. Later events within 10000
		// ms of the last notification are dropped.
		if (now > previousCheck + NOTIFY_EVERY_MILLIS) {
			previousCheck = now;
			notifyAboutReload();
		}
	}

	private void notifyAboutReload() {
		IDENotificationsFactory.getInstance().notify(null, null, IDENotifications.IDENotificationLevel.OFF, IDENotifications.IDENotificationType.RELOAD_CALLBACK);
	}

	@Override
	public int priority() {
		return -1010000;
	}

}
