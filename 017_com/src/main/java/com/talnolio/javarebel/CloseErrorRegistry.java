/*
 * Remembers an error for each stream or reader and reports it only if that object is garbage
 * collected before handleClose is called. Registration uses a queued weak key, so
 * ReferenceQueueDrainer later passes the cleared key back to handleCollected, which reports only
 * while the descriptor is absent or still valid.
 */
package com.talnolio.javarebel;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** This class handles errors that occurred when files were opened */
public class CloseErrorRegistry{
	private static final RebelLogger log = RebelLogger.getInstance("Core");
	
	private static final Map registrations = Collections.synchronizedMap(new HashMap());

	public static void register(Object streamOrReader, String message, Throwable error){
		register(streamOrReader, null, message, error);
	}

	public static void register(Object streamOrReader, FileDescriptor fd,
		String message, Throwable error){
		registrations.put(new IdentityWeakKey(streamOrReader, /*track=*/true), 
			new ErrorRecord(message, fd, error));
	}

	public static void handleClose(Object streamOrReader){
		// An untracked key equals the registered one while the object is alive, because keys
		// compare their referents by identity.
		registrations.remove(new IdentityWeakKey(streamOrReader));
	}
	
	private static void removeAndReport(IdentityWeakKey ref){
		ErrorRecord er = (ErrorRecord) registrations.remove(ref);
		if(er != null && er.isDescriptorValid()){
			log.errorEcho(er.message, er.error);
		}
	}

	/** Called when a tracked object has been garbage collected. */
	static void handleCollected(IdentityWeakKey ref){
		removeAndReport(ref);
	}

}
