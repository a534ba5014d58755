/*
 * Shares the "Wildfly" logger, and in LOG holds source text that fetches it from inside generated
 * code.
 */
package org.zeroturnaround.javarebel.integration.wildfly;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class Log {

  public static final String LOG = "org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Wildfly\")";

  public static final Logger log = LoggerFactory.getLogger("Wildfly");

}
