/*
 * Unchecked exception that carries an error code string along with a message and an optional
 * cause. Callers read the code through getCode to branch on it.
 */
package com.talnolio.javarebel;

public class RemotingException extends RuntimeException {
	private static final long serialVersionUID = -4115266197766929512L;
	private final String code;

	public RemotingException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public RemotingException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
