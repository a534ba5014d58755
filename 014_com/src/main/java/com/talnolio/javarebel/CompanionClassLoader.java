/*
 * Passes the given class to ClassDefiner2.instrumentAndDefine.
 */
package com.talnolio.javarebel;

public class CompanionClassLoader {

	public static void loadCompanionClass(Class<?> target) {
	    ClassDefiner2.instrumentAndDefine(target);
	}
}
