/*
 * Reports a version string and the JVM start time, both read from RebelEnvironment.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.RebelEnvironment;

public class RuntimeIntegrationImpl implements RuntimeIntegration {

  public String getVersion() {
    return RebelEnvironment.getSpecificationVersion2();
  }

  public long getJvmStarted() {
    return RebelEnvironment.getStartTime();
  }
}
