/*
 * Records preference edits as a list of operations and replays them, in the order they were added,
 * onto a copy of a key-to-bytes map. String values are turned into UTF-8 bytes before they are
 * stored, so each recorded value is a byte array or null. Conditional puts compare the current
 * bytes with an expected value, and on a mismatch they abort the whole replay with an exception.
 * Each put method returns this, so calls can be chained.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PreferencesTransaction {
    private final List operationList = new ArrayList();

    /**
     * The operations work on a new HashMap, so the caller's map is never changed. If one operation
     * throws, the partly edited copy is dropped, and the caller gets either every change or none.
     */
    public Map apply( Map current ) throws TransactionAbortedException {
        Map r = new HashMap( current );

        for( Iterator i = operationList.iterator(); i.hasNext(); ) {
            ( ( Operation ) i.next() ).apply( r );
        }

        return r;
    }

    public PreferencesTransaction putBytes( final String key, final byte[] expectedOldValue,
        final byte[] newValue ) {
        operationList.add( new Operation() {
            public void apply( Map m ) throws TransactionAbortedException {
                // Arrays.equals treats two nulls as equal. An expected value of null therefore
                // matches a key that is absent or mapped to null. Expecting null when the key
                // already holds bytes aborts the replay.
                if( Arrays.equals( ( byte[] ) m.get( key ), expectedOldValue ) )
                    m.put( key, newValue );
                else
                    throw new TransactionAbortedException( key );
            }
        } );

        return this;
    }


    public PreferencesTransaction putBytes( final String key, final byte[] newValue ) {
        operationList.add( new Operation() {
            public void apply( Map m ) {
                m.put( key, newValue );
            }
        } );

        return this;
    }

    public PreferencesTransaction put( String key, String expectedOldValue, String newValue ) {
        return putBytes( key, encode( expectedOldValue ), encode( newValue ) );
    }

    public PreferencesTransaction put( String key, String newValue ) {
        return putBytes( key, encode( newValue ) );
    }

    /**
     * A null string stays null, so it can express "expect absent" in the conditional put.
     */
    private static byte[] encode( String value ) {
        if( value == null )
            return null;

        try {
            return value.getBytes( "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            throw new RuntimeException( e );
        }
    }

    static interface Operation {
        void apply( Map currentState ) throws TransactionAbortedException;
    }

    public static class TransactionAbortedException extends RuntimeException {
        public TransactionAbortedException( String key ) {
            super( "current value != expected: " + key );
        }
    }
}
