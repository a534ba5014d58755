package com.talnolio.javarebel;

/**
 * Offers only the no-argument and message constructors of its base class.
 */
public class RebelException extends RebelBaseException
{

	public RebelException() {
		super();
	}

	public RebelException(String s) {
		super(s);
	}
}
