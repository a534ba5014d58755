package com.talnolio.javarebel;

/**
 * Unchecked, so it needs no throws clause.
 */
public final class RebelRuntimeException2 extends RuntimeException {

    /**
     * Constructs a <code>RebelRuntimeException2</code> with no detail message. 
     */ 
    public RebelRuntimeException2() {

        super();
    }

    /**
     * Constructs a <code>RebelRuntimeException2</code> with the specified 
     * detail message.
     *
     * @param message message describing the cause of the exception
     */
    public RebelRuntimeException2( final String message ) {

        super( message );
    }

    /**
     * Constructs a <code>RebelRuntimeException2</code> which wraps
     * the exception provided.
     *
     * @param cause  cause of this exception
     */
    public RebelRuntimeException2( final Throwable cause ) {

        // The message becomes cause.toString() when the cause is not null.
        super( cause );
    }
}
