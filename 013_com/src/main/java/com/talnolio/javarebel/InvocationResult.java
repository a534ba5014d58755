/*
 * Groups an invoker, a target object and call parameters in public fields, assigned exactly as
 * given.
 */
package com.talnolio.javarebel;

public class InvocationResult {

	public Invoker invoker;

	public Object target;

	public Object [] params;
	
	public InvocationResult(Invoker invoker, Object target, Object [] params) {
		this.invoker = invoker;
		this.target = target;
		this.params = params;
	}
}
