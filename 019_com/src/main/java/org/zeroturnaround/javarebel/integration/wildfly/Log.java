/*
 * Shares one WildFly logger, and a Java source expression that obtains it inside
 * Javassist-injected code.
 */
package org.zeroturnaround.javarebel.integration.wildfly;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class Log {
  
  public final static Logger log = LoggerFactory.getLogger("Wildfly");
  public final static String LOG = "org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Wildfly\")";
}
