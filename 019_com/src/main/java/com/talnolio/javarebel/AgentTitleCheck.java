package com.talnolio.javarebel;

public class AgentTitleCheck {
  /**
   * Evaluated once at class load; a missing Specification-Title yields false.
   */
  private static final boolean lrAgent = "lr-agent".equals(AgentTitleCheck.class.getPackage().getSpecificationTitle());

  /** @return true when Specification-Title in manifest is 'lr-agent' */
  public static boolean isLrAgent() {
    return lrAgent;
  }
  
}
