/*
 * Implements the interface by forwarding each call to a static method of another class, keeping no
 * state of its own.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.aJ;
import com.talnolio.javarebel.aO;
import com.talnolio.javarebel.dT;
import com.talnolio.javarebel.gd;
import com.talnolio.javarebel.gh;

/**
 * Shares license and redeploy data by delegating to the agent's internal helpers.
 */
public class LicenseIntegrationImpl implements LicenseIntegration  {
  
  static {
    // Runs once at class initialization, so it always precedes every instance method call.
    aO.c_5();
  }

  public void writeHeartbeat() {
    gh.a_4();
  }

  public long getFirstSavedRedeploy() {
    return gh.a();
  }

  public long getTotalRedeployCount() {
    return gh.b();
  }

  public int turnaroundTime() {
    return aO.b_4();
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return gh.c();
  }

  public void logReporting(String levelAndMessage) {
    gd.a(levelAndMessage);
  }

  public boolean useNativeProxy() {
    // Unlike the other methods, this one passes a key string to a lookup.
    return aJ.a_3("rebel.http.native_proxy_auth");
  }

  public boolean isShowDisabledPlugins() {
    return dT.e();
  }
}
