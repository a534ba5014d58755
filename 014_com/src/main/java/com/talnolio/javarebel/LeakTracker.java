/*
 * Keeps one record for each registered holder, keyed by a weak reference that is queued when the
 * holder is collected. handleClose drops the record, and ReferenceCleaner reports records that are
 * still open after collection.
 */
package com.talnolio.javarebel;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LeakTracker {

	private static final CoreLogger LOG = CoreLogger.getInstance("Core");
	
	private static final Map<IdentityWeakRef, LeakRecord> registry = Collections.synchronizedMap(new HashMap<IdentityWeakRef, LeakRecord>());

	public static void register(Object holder, String msg, Throwable t) {		
		register(holder, null, msg, t); // this is default case without file descriptor
	}
	
	public static void register(Object holder, FileDescriptor fd, String msg, Throwable t) {
		IdentityWeakRef wr = new IdentityWeakRef(holder, true);
		LeakRecord lr = new LeakRecord(msg, fd, t);
		registry.put(wr, lr);
	}
	
	public static void handleClose(Object holder) {
		// A fresh reference matches the stored key through the identity hash and the same live
		// referent.
		IdentityWeakRef wr = new IdentityWeakRef(holder);
		registry.remove(wr);
	}

	static void reportAndRemove(IdentityWeakRef wr) {
		// The queued reference is the stored key itself, so equals matches by identity even after
		// the referent is cleared.
		LeakRecord lr = registry.remove(wr);
		if (lr != null && lr.isOpen()) {
			LOG.errorEcho(lr.message, lr.throwable);	
		}		
	}
}
