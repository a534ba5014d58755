package com.talnolio.javarebel;

public final class ValueWrapper extends HashtableEnumerator {

    protected ValueWrapper( ConcurrentTable t ) {

        super( t );
    }

    protected final Object entry() {

        // Yields each entry's key, not its value.
        return nextKey;
    }
}
