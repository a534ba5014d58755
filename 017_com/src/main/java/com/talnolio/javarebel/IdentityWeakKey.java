/*
 * Weak key for CloseErrorRegistry. Keys built with track set are enqueued on one shared queue once
 * their referent is collected. Loading the class hands a ReferenceQueueDrainer, wrapped in a
 * PrivilegedRunner, to AccessController.doPrivileged.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
  * Weak reference hashed by the referenced object's identity hash code and
  * equal to any other key referencing the same object.
  */
class IdentityWeakKey extends WeakReference{

	private static final ReferenceQueue referenceQueue = new ReferenceQueue();

	private final int hash;

	static {
		ReferenceQueueDrainer rqd = new ReferenceQueueDrainer();
		PrivilegedAction pa = new PrivilegedRunner(rqd);
		AccessController.doPrivileged(pa);
	}

  public IdentityWeakKey(Object k){
    this(k, /*track=*/ false);
  }
  		
	public IdentityWeakKey(Object k, boolean track){
		super(k, track ? referenceQueue : null );
		// The hash is fixed here, so a cleared key still finds its map bucket, and equals then
		// matches it only by identity.
		hash = System.identityHashCode(k);
	}

	public int hashCode(){
		return hash;
	}

	public boolean equals(Object other){
		if( this == other ){
			return true;
		}
		if( other instanceof IdentityWeakKey){
			return get() != null && get() == ((IdentityWeakKey) other).get();
		}
		return false;
	}

	static ReferenceQueue getReferenceQueue(){
		return referenceQueue;
	}

}
