/*
 * String codes naming two kinds of source: classpath and web.
 */
package com.talnolio.javarebel;

public class SourceType {

  public static final String CLASSPATH = "classpath";
  public static final String WEB = "web";

}
