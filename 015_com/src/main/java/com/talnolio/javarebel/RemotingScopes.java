/*
 * Holds the two scope names, classpath and web, as constants.
 */
package com.talnolio.javarebel;

public class RemotingScopes {

  public static final String CLASSPATH = "classpath";
  public static final String WEB = "web";

}
