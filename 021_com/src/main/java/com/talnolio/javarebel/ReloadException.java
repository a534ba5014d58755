package com.talnolio.javarebel;

/**
 * A checked exception through ChainedIOException.
 */
public final class ReloadException extends ChainedIOException {

	/**
	 * Constructs a <code>ReloadException</code> with no detail message. 
	 */ 
    public ReloadException() {
        super();
    }

	/**
	 * Constructs a <code>ReloadException</code> with the specified 
	 * detail message; the cause code is not used.
     *
     * @param cause  cause code for the exception
     * @param message  detail message
	 */
	public ReloadException( final int cause, final String message ) {
		// The cause code is discarded, so instances differing only in code cannot be told apart.
		super( message );
	}

	/**
	 * Constructs a <code>ReloadException</code> with the specified detail 
	 * message.
	 */
	public ReloadException( final String message ) {
		super( message );
	}
}
