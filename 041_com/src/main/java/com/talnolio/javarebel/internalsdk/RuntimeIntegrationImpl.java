/*
 * Reports the version string and JVM start time, both read from oW.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.oW;

public class RuntimeIntegrationImpl implements RuntimeIntegration {

  public String getVersion() {
    return oW.d_2();
  }

  public long getJvmStarted() {
    return oW.a();
  }
}
