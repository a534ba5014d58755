package com.talnolio.javarebel;

/**
 * Checked exception that carries a message only.
 */
public final class RebelCheckedException2 extends Exception {

    /**
     * Constructs a <code>RebelCheckedException2</code> with the specified detail 
     * message.
     *
     * @param message message describing thrown exception cause
     */
    public RebelCheckedException2( final String message ) {

        super( message );
    }
}
