/*
 * Blocks on IdentityWeakRef.QUEUE and passes each collected reference to LeakTracker until the
 * thread is interrupted.
 */
package com.talnolio.javarebel;

final class ReferenceCleaner implements Runnable {
	public void run() {
		try {
			while (true) {
				IdentityWeakRef wr = (IdentityWeakRef) IdentityWeakRef.QUEUE.remove();
				LeakTracker.reportAndRemove(wr);				
			}
		} catch (InterruptedException e) {
			return;
		}
	}
}
