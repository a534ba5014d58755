package com.talnolio.javarebel;

/**
 * The {@link Key} interface exists to serve both the {@link IdentityKey} and the {@link WeakKey}. The {@link IdentityKey} is suitable
 * for lookup purposes.
 * 
 */
interface Key {
	
	/**
	 * Retrieves the 'mapped' object.
	 * 
	 * @return The object, or <tt>null</tt> if no longer present.
	 */
	Object get();
}
