/*
 * EntryIterator subclass whose currentEntry hands back the inherited currentKey field.
 */
package com.talnolio.javarebel;

public final class ValueWrapper extends EntryIterator {

    protected ValueWrapper( SegmentedHashMap t ) {

        super( t );
    }

    protected final Object currentEntry() {

        return currentKey;
    }
}
