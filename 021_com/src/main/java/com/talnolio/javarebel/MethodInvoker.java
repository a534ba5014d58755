/*
 * Wraps one reflected Method and calls it on a target, so the called method's own exception
 * reaches the caller instead of an InvocationTargetException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker implements Invoker {
	private Method method;
	
	public MethodInvoker(Method m) {
		this.method = m;
	}
	
	public final Object invoke(Object target, Object[] args) {
		try {
			try {
				return this.method.invoke(target, args);
			} catch (InvocationTargetException exception) {
				throw exception.getTargetException();
			}
		} catch (Throwable throwable) {
			// sneakyThrow never returns; the throw only satisfies the compiler, and checked
			// exceptions escape undeclared.
			throw sneakyThrow(throwable);
		}
	}
	
	// Rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
