package com.talnolio.javarebel;

/**
 * Adds only constructors, passing the message and cause straight to RebelException.
 */
public class RebelException4 extends RebelException {
	/** Create an exception. */
	public RebelException4() {
	}

	/**
	 * Create an exception with a message.
	 *
	 * @param pMsg
	 */
	public RebelException4(String pMsg) {
		super(pMsg);
	}

	/**
	 * Create an exception with a message and a cause.
	 *
	 * @param pMsg
	 * @param pCause
	 */
	public RebelException4(String pMsg, Throwable pCause) {
		super(pMsg, pCause);
	}
}
