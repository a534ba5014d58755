/*
 * Calls a reflected Method on a target with the given arguments and rethrows the called method's
 * own exception instead of the reflection wrapper.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MethodInvoker implements Invoker {
	private Method method;
	
	public MethodInvoker(Method method) {
		this.method = method;
	}
	
	public Object invoke(Object target, Object[] params) throws Throwable {
		try {
			return method.invoke(target, params);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
