/*
 * Answers version and JVM start time queries by reading them straight from the product info, with
 * no caching here.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.RebelProductInfo;

/**
 * @see com.talnolio.javarebel.internalsdk.RuntimeIntegration
 */
public class RuntimeIntegrationImpl implements RuntimeIntegration {

  public String getVersion() {
    return RebelProductInfo.getVersion();
  }

  public long getJvmStarted() {
    return RebelProductInfo.getJvmStarted();
  }
}
