/*
 * Two string constants naming source kinds: classpath and web.
 */
package com.talnolio.javarebel;

public class SourceKinds {

    public final static String CLASSPATH = "classpath";

    public final static String WEB = "web";
}
