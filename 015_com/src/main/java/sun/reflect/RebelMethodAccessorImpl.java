/*
 * A method accessor whose invoke calls nothing and always returns null.
 */
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

public class RebelMethodAccessorImpl extends MethodAccessorImpl
{

	@Override
	public Object invoke(Object obj, Object[] args) throws IllegalArgumentException, InvocationTargetException
	{
		// Since nothing is called, neither declared exception is thrown from here.
		return null;
	}

}
