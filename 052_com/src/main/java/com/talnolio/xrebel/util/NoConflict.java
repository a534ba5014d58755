package com.talnolio.xrebel.util;

/**
 * Names of the members that the request-interception processors add, under the prefix that the
 * agent's own processors know as XRebel's (integration.support.NoConflict.XREBEL_PREFIX).
 */
public class NoConflict {

  public static String name(String name) {
    return org.zeroturnaround.javarebel.integration.support.NoConflict.XREBEL_PREFIX + name;
  }
}
