/*
 * Counts outstanding startup work and fires the server-running event once, when the count first
 * reaches zero. countUp and deploymentStarted raise the count, and countDown and
 * deploymentFinished lower it. A deployment whose finish never arrives is finished by a daemon
 * timer after twenty minutes. All entry points synchronize on the class. Once the event has fired,
 * every call returns at once, the timer is cancelled and the context map is dropped.
 */
package org.zeroturnaround.javarebel.containerid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StartupIntegration;

public class ServerRunningLatch {
	private static Logger log = LoggerFactory.getLogger("StartupIntegration");
	/**
	 * Starts at one, so after deploymentStarted("a") gives 2 and deploymentFinished("a") gives 1,
	 * one more countDown fires the event.
	 */
	private static int counter = 1;

	private static boolean serverRunningFired = false;
	private volatile static Timer timer;
	private static final int DEFAULT_TIMEOUT_MS = 20 * 60 * 1000;
	private volatile static Map<String, TimerTask> deploymentContextToTaskMap;

	public static synchronized void countDown() {
		if (serverRunningFired) {
			return;
		}
		counter--;
		if (log.isTraceEnabled()) {
			log.trace("ServerRunningLatch.countDown = " + counter
					+ ", touched from: "
					+ Arrays.toString(Thread.currentThread().getStackTrace()));
		}
		if (counter == 0) {
			try {
				serverRunningFired = true;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (deploymentContextToTaskMap != null) {
					deploymentContextToTaskMap.clear();
					deploymentContextToTaskMap = null;
				}
				StartupIntegration.fireServerRunning();
			} catch (Throwable e) {
				log.error(e);
			}
		}
	}

	public static synchronized void countUp() {
		if (serverRunningFired) {
			return;
		}

		counter++;
	}

	public synchronized static void deploymentStarted(final String context) {
		if (serverRunningFired) {
			return;
		}

		// A context that is already pending is not counted twice.
		if (getContextMap().containsKey(context)) {
			return;
		}

		counter++;

		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				deploymentFinished(context);
			}
		};

		getContextMap().put(context, tt);

		getTimer().schedule(tt, DEFAULT_TIMEOUT_MS);
	}

	public synchronized static void deploymentFinished(String s) {
		if (serverRunningFired) {
			return;
		}

		if (!getContextMap().containsKey(s)) {
			return;
		}

		// Cancelling the task keeps the timer from running it later, once this finish has already
		// been counted.
		TimerTask task = getContextMap().remove(s);
		task.cancel();

		countDown();
	}

	private static Map<String, TimerTask> getContextMap() {
		if (deploymentContextToTaskMap == null) {
			deploymentContextToTaskMap = new HashMap<String, TimerTask>();
		}
		return deploymentContextToTaskMap;
	}

	private static Timer getTimer() {
		if (timer == null) {
			timer = new Timer(true);
		}
		return timer;
	}
}
