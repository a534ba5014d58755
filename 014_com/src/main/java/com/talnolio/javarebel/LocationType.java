/*
 * String constants naming two location kinds, classpath and web.
 */
package com.talnolio.javarebel;

public class LocationType {

	public static final String CLASSPATH = "classpath";
	public static final String WEB = "web";

}
