package com.talnolio.javarebel;

import java.util.TimerTask;

/**
 * Disposes the groups whose class loaders have been garbage collected.
 */
final class PollerTask extends TimerTask {
	
	@Override
	public void run() {
		GroupReference ref;
		
		// poll never blocks. Each run drains every group queued so far.
		while ((ref = (GroupReference)GroupReference.referenceQueue.poll()) != null) {
			ref.group.dispose();
		}
	}
}
