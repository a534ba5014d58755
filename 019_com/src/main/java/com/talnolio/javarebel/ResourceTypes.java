/*
 * String values for a resource type: classpath or web resources.
 */
package com.talnolio.javarebel;

public class ResourceTypes {

	public static final String CLASSPATH = "classpath";

	public static final String WEB = "web";
}
