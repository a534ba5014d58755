package com.talnolio.javarebel.profile;

import com.talnolio.javarebel.RebelEnvironment;

/**
 * ProfileFactory creates this profile when AgentTitleCheck.isLrAgent() is false; log rolling
 * follows RebelEnvironment.isRollLogs().
 */
public class JRebelProfile extends BaseProfile {
  @Override
  public String toString() {
    return "JRebel";
  }

  public boolean isLogRollingEnabled() {
    return RebelEnvironment.isRollLogs();
  }
}
