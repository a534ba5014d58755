package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.AccessController;

class IdentityWeakRef extends WeakReference<Object> {

	/**
	 * Only references built with reportLeaks true are enqueued here.
	 */
	static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<Object>();
	private final int hash;

	static {
		Runnable cleaner = new ReferenceCleaner();
		// The cleaner thread starts once, when this class is initialized.
		AccessController.doPrivileged(new PrivilegedRunner(cleaner));
	}
	
	public IdentityWeakRef(Object ref) {
		this(ref, false);
	}

	public IdentityWeakRef(Object ref, boolean reportLeaks) {
		super(ref, reportLeaks ? QUEUE : null);
		// The hash survives collection, so a cleared key can still be found in a HashMap.
		this.hash = System.identityHashCode(ref); // keep the referent's identity hash code after it is collected
	}

	public int hashCode() {
		return hash;
	}

	/**
	 * Only equals another IdentityWeakRef with the same live referent.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof IdentityWeakRef) {
			IdentityWeakRef other = (IdentityWeakRef) obj;
			// Once the referent is collected, a reference equals only itself.
			return get() != null && get() == other.get();
		}
		return false;
	}

}
