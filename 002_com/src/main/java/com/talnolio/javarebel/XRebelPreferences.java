/*
 * Records in a preferences transaction whether XRebel is detected. If it is present, both keys get
 * its specification version, or "true" when none is known; if it is absent, the agent key becomes
 * "false" and the trace key is set to null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.util.XRebelDetector;

public class XRebelPreferences
{
  public static final String XREBEL_AGENT_KEY = "agents.xrebel";
  public static final String XREBEL_TRACE_KEY = "agents.xrebel.trace";
  
  public static void apply(PreferencesTransaction preferences)
  {
    XRebelDetector.Result xrebelResult = new XRebelDetector().detect();
    if (xrebelResult.isPresent) {
      String version = xrebelResult.specificationVersion != null ? xrebelResult.specificationVersion : "true";
      preferences.put("agents.xrebel", version);
      preferences.put("agents.xrebel.trace", version);
    } else {
      preferences.put("agents.xrebel", "false");
      preferences.put("agents.xrebel.trace", null);
    }
  }
}
