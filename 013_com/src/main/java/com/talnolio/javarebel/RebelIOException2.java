/*
 * An IOException subtype offering only a no-argument constructor and a message constructor.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public class RebelIOException2 extends IOException
{

	public RebelIOException2()
	{
		super();
	}

	public RebelIOException2(String message)
	{
		super(message);
	}

}
