package com.talnolio.javarebel;

/**
 * An object that is used as a key suitable for lookup in a hash table.
 * 
 */
class IdentityKey implements Key {
	
    private Object referent;

    /**
     * Wraps the object in a new key.
     * 
     * @param obj The object to wrap
     */
    public IdentityKey(final Object obj) {
        if (obj == null) {
            // Rejecting null means the hash and equality never see a null referent.
            throw new NullPointerException();
        }
        referent = obj;
    }

    /** {@inheritDoc} */
    public Object get() {
        return referent;
    }

    /** Returns the original, identity preserving hashCode. */
    @Override
    public int hashCode() {
        // This matches WeakKey's identity-based hash, so either kind of key finds the same entry.
        return System.identityHashCode(referent);
    }

	/** Returns true if the referents are the same instance. */
    @Override
    public boolean equals(final Object obj) {
        // This is equal to any Key, including a WeakKey, whose referent is the same instance.
        return obj instanceof Key && ((Key) obj).get() == referent;
    }
}
