/*
 * Lists the call kinds a redirect distinguishes, each with an int code passed to the invokedynamic
 * bootstrap.
 */
package com.talnolio.javarebel;

public enum RedirectMethodKind{

	STATICMETHOD(6),
	INSTANCEMETHOD(5),
	PRIVATEMETHOD(7),
	PRIVATEINTERFACEMETHOD(7),
	DEFAULTINSTANCEMETHOD(9),
	;
	
	private final int code;
	private RedirectMethodKind(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
}
